package com.caltelix.msg.backup;

/**
 * A backup package found on storage: its folder name (caltelix_msg_yyyyMMddHHmmss) and the
 * directory that holds it. Ordered by name, so by the time of the backup.
 */
public class Backup implements Comparable<Backup> {
    private String mBackupPkg;
    private String mPath;

    public String getBackupPkg() {
        return mBackupPkg;
    }

    public void setBackupPkg(String backupPkg) {
        mBackupPkg = backupPkg;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public int compareTo(Backup another) {
        // Lexical order is time order because the timestamp is fixed-width. Both names must be
        // set; a null one throws.
        return mBackupPkg.compareTo(another.mBackupPkg);
    }
}
