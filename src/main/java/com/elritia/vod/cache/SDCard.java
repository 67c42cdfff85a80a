/*
 * Reports whether external storage is mounted, its root path, and its total and free space in KB
 * from StatFs. Each query checks the mount state first, so the path is null and the sizes are -1
 * when storage is unmounted.
 */
package com.elritia.vod.cache;

import android.os.Environment;
import android.os.StatFs;

public class SDCard {
	/**
     * 判断SDCard是否存在
     */
    public static boolean SDCardExist() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取SD卡根目录路径
     */
    public static String getSDCardPath() {
        // Stays null unless the state is exactly MEDIA_MOUNTED, so a read-only mount counts as
        // absent.
        String sdcardPath = null;
        if (SDCardExist()) {
            sdcardPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        }
        return sdcardPath;
    }

    /**
     * 获取SD卡的完整空间大小
     * 
     * @return 返回KB为单位
     */
    public static long getTotalSize() {
        long result = 0;
        if (SDCardExist()) {
            StatFs statfs = new StatFs(getSDCardPath());
            long blocSize = statfs.getBlockSize();
            long totalBlocks = statfs.getBlockCount();
            // Both factors are long, so the product is computed in long; for example, 1000 blocks
            // of 4096 bytes give 4096000 / 1024 = 4000 KB.
            result = totalBlocks * blocSize / 1024;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * 获取sd卡剩余空间
     * 
     * @return 返回KB为单位
     */
    public static long getLeftSize() {
        long result = 0;
        if (SDCardExist()) {
            StatFs statfs = new StatFs(getSDCardPath());
            long blocSize = statfs.getBlockSize();
            // Counts only the blocks available to apps, which can be fewer than the free blocks.
            long availaBlock = statfs.getAvailableBlocks();
            result = availaBlock * blocSize / 1024;
        } else {
            result = -1;
        }
        return result;
    }
}
