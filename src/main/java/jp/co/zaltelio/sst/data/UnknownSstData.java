/*
 * Returned by parse for type bytes other than 6 or 7. Only the type and the id are kept; the
 * payload is dropped.
 */
package jp.co.zaltelio.sst.data;

public class UnknownSstData implements SstSecurityData {
    int type;
    int id;

    public UnknownSstData(int argType, int argId) {
        this.type = argType;
        this.id = argId;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public int getId() {
        return this.id;
    }
}
