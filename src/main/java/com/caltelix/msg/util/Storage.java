/*
 * Returns a slash-ended media directory path and creates it when missing. With an SD card, mode 0
 * gives LocalStorage's theme directory and other modes an empty path; without a card, it gives the
 * app cache directory.
 */
package com.caltelix.msg.util;

import android.content.Context;

import com.caltelix.msg.common.CommonLib;
import com.caltelix.storage.LocalStorage;

import java.io.File;

public class Storage {

    // 设置程序的媒体文件的存放位置
    // 存储卡没有的情况下，则存在Cache目录下
    public static String POSTFIX = ".png";

    public static String getStorageLocation(Context context, int mode) {
        String path = "";
        if(CommonLib.isSDCardAvalible()){
            switch(mode) {
            case 0: 
                path = LocalStorage.CALTELIX_BMP_DIR_THEME + "/";
                break;
            }
        } else {
            path = context.getCacheDir().getAbsolutePath() + "/";
        }

        File file = new File(path);

        if (!file.exists()) {
            file.mkdirs();
        }

        return path;
    }
    
}
