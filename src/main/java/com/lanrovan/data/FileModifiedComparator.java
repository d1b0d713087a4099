/*
 * Orders File objects by last-modified time, oldest first, returning 0 for equal timestamps;
 * arguments are cast to File, so any other type throws ClassCastException.
 */
package com.lanrovan.data;

import java.io.File;
import java.util.Comparator;

/** 以文件最后更新日期为排序键的比较器 */
final class FileModifiedComparator implements Comparator {
    @Override
    public final int compare(Object file1, Object file2) {
        File f1 = (File)file1;
        File f2 = (File)file2;

        long d1 = f1.lastModified();
        long d2 = f2.lastModified();
        if (d1 == d2)
            return 0;
        else
            return d1 > d2 ? 1 : -1;
    }
}
