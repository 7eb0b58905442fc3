/*
 * Type code and id shared by the Lv1, Lv2 and unknown records.
 */
package jp.co.zaltelio.sst.data;

public interface SstSecurityData {
    int getType();

    int getId();
}
