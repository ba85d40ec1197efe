/*
 * Stand-in for the maker's generated secret store. Its values are not in this repository, so
 * every getter answers "" and no value is invented; the app's keys are then built from the fixed
 * text around these calls.
 */
package openvpn.security.traffic;

public class Secrets {

    public String get0907a9e8d3d05cafbb0ed6e92b26a932(String packageName) {
        return "";
    }

    public String get0cd0ec5955f325c7587f7bda4554bcd6(String packageName) {
        return "";
    }

    public String get16498eb79686a2dc2c552b15c2c1f7a0(String packageName) {
        return "";
    }

    public String get294ef20e05970de0c3cecab7e7456f65(String packageName) {
        return "";
    }

    public String get4b01a51dee9e3a205824aea188bb4a02(String packageName) {
        return "";
    }

    public String get4c0a51c7cda8932593d21e274efd1dff(String packageName) {
        return "";
    }

    public String get5c61c34891ec5879f6d658a16cf14e99(String packageName) {
        return "";
    }

    public String get6bc7738a0c8132416105ddef25ae2a62(String packageName) {
        return "";
    }

    public String get6cf9409a3d91e55057d28a9114b6747a(String packageName) {
        return "";
    }

    public String get92a03cf1fe62000e7ec664610003135c(String packageName) {
        return "";
    }

    public String getb65b9f0ca59ce4652474c1aa7e0f15ba(String packageName) {
        return "";
    }

    public String getc5c3b6f1606c45e7462a4fb4babec5f1(String packageName) {
        return "";
    }

    public String getf592b0b72720d22def62f7f174831e74(String packageName) {
        return "";
    }

    public String getfb39e04e45558c0481b428be4277f04c(String packageName) {
        return "";
    }

    public String getfc96fdf7c6c6fa130dfdbc406b26e68a(String packageName) {
        return "";
    }

    public String getfe85113606297a309881305f512359e7(String packageName) {
        return "";
    }
}
