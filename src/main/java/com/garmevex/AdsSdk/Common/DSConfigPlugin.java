/*
 * Loads SDK settings from string resources into DSAdsParams and reads or writes small UTF-8 text
 * files under <external storage>/<package name>/. setConfigContext must run before setDSParams or
 * getDSStringsValueByName, because they read the static context it stores. The file helpers take
 * their own context and report every failure as an empty result or a silent return.
 */
package com.garmevex.AdsSdk.Common;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garmevex.AdsSdk.params.DSAdsParams;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 读取 strings.xml 中的配置，读写 SD 卡上的小文件
 */
public class DSConfigPlugin {
    private static String TAG = "DSConfigPlugin";
    private static DSConfigPlugin dsConfigPlugin;
    /**
     * Static and shared by all callers; it stays null until setConfigContext runs.
     */
    private static Context context;

    private DSConfigPlugin() {
    }

    public static DSConfigPlugin getInstance() {
        if (dsConfigPlugin == null) {
            dsConfigPlugin = new DSConfigPlugin();
        }
        return dsConfigPlugin;
    }

    public void setConfigContext(Context context) {
        // Written to the static field, so the latest call wins for every later resource lookup.
        DSConfigPlugin.context = context;
    }

    /**
     * 从同名字符串资源读取 SDK 配置
     */
    public void setDSParams(Activity activity) {
        // Each value comes from a string resource of the same name. A missing resource logs an
        // error and leaves the field "".
        DSAdsParams.DSAppId = getDSStringsValueByName("DSAppId");
        DSAdsParams.DSADSURL = getDSStringsValueByName("DSADSURL");
        DSAdsParams.DSADSVersion = getDSStringsValueByName("DSADSVersion");
        DSAdsParams.DSMainChannel = getDSStringsValueByName("DSMainChannel");
        DSAdsParams.BuglyAppId = getDSStringsValueByName("BuglyAppId");
        DSAdsParams.TDAppId = getDSStringsValueByName("TDAppId");
        DSAdsParams.TDChannel = getDSStringsValueByName("TDChannel");
        DSAdsParams.UMAppId = getDSStringsValueByName("UMAppId");
        DSAdsParams.UMChannel = getDSStringsValueByName("UMChannel");
        DSAdsParams.JLYQAppId = getDSStringsValueByName("JLYQAppId");
        DSAdsParams.JLYQAppName = getDSStringsValueByName("JLYQAppName");
        DSAdsParams.JLYQChannel = getDSStringsValueByName("JLYQChannel");
    }

    /**
     * 按名字取字符串资源，没有时返回 ""
     */
    public static String getDSStringsValueByName(String name) {
        try {
            // getIdentifier returns 0 when no such string exists, which sends control past the if
            // to the "" result. A null context throws, is caught and also ends in "".
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "getDSStringsValueByName: no string " + name);
        return "";
    }

    /**
     * 读取 SD 卡 <包名>/<name> 文件，不存在或为空时返回 ""
     */
    public static String getSDCardFileContent(Context context, String name) {
        try {
            // For example, name "firstInstall.txt" in package a.b resolves to <external
            // storage>/a.b/firstInstall.txt.
            File file = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/" + name);
            // File.length() is 0 for a missing file as well as an empty one, so both return ""
            // without opening anything.
            if (file.length() > 0) {
                // The length is cast to int, so the whole file is read into one array.
                byte[] bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    // readFully fills the whole array or throws, and a throw is caught below and
                    // yields "".
                    in.readFully(bytes);
                }
                return new String(bytes, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 写入 SD 卡 <包名>/<name> 文件，目录不存在时创建
     */
    public static void setSDCardFileContent(Context context, String name, String text) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/" + name);
            // Creates <package name>/ under external storage if needed; if it still doesn't exist,
            // the stream open fails and is caught.
            file.getParentFile().mkdirs();
            // FileOutputStream without append overwrites the file, so each call replaces the whole
            // content.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
