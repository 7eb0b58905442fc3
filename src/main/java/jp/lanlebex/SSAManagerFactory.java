/*
 * Builds one SSAManagerImpl on the first call and returns that same instance afterwards;
 * sharedManager goes through here.
 */
package jp.lanlebex;

/**
 * SSAManagerのインスタンス生成は
 * このクラスを通して行う
 */
public abstract class SSAManagerFactory {
    /**
     * シングルトンなSSAManagerインスタンス
     */
    private static SSAManager instance = null;

    /**
     * SSAManagerのインスタンスを返す
     * @return 実体はSSAManagerImpl
     */
    protected static SSAManager create() {
        if (instance == null) {
            instance = new SSAManagerImpl();
        }

        return instance;
    }
}
