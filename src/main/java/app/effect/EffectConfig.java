/*
 * Holds shared static settings: a package name, a version code and an effect folder path built
 * from them.
 */
package app.effect;

public class EffectConfig {
    public static String packageName = "com.dravorio";//包名
    public static String versionCode = "15";//版本号
    public static String effectDir = "/"+packageName+"/effect";         //本地特效目录
}
