/*
 * Three permission kinds, each carrying a fixed integer code, 1 to 3 in declaration order.
 */
package app.types;

public enum PermissionType {
    LOCATION(1),
    FCM(2),
    STORAGE(3);

    public final int code;

    // コンストラクタ
    private PermissionType(int code){
        this.code = code;
    }
}
