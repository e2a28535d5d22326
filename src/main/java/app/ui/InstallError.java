/*
 * Why an install or uninstall failed, with the message its card shows.
 */
package app.ui;

public enum InstallError {
    SIGNATURE("Chữ ký không khớp với bản đã cài. Gỡ bản cũ rồi cài lại."),
    NO_SPACE("Không đủ bộ nhớ để cài đặt."),
    INSTALL("Cài đặt không thành công."),
    UNINSTALL("Gỡ cài đặt không thành công."),
    CORRUPT("Tệp tải về bị hỏng hoặc không khớp mã kiểm tra.");

    public final String message;

    InstallError(String message) {
        this.message = message;
    }
}
