/*
 * Holds one installed app's details as the list screens show them, and turns them into a transfer
 * item. AppScanner.buildAppInfoList fills the fields through the setters. The list page flips the
 * selected flag. buildShareItem reads sourceDir, name, packageName and applicationInfo to describe
 * the APK for sending, so those four must be set before it is called.
 */
package app.list;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import app.hotspot.FileHashUtil;

import log.Logger;

import java.io.File;

import app.filetype.FileType;

import model.FileHeader;
import model.FileInfo;
import model.FileTransfer;
import model.TaskThumbnail;

public class AppInfo {
    private String name;
    private String packageName;
    private Drawable icon;
    private String version;
    private String sourceDir;
    /**
     * Byte length of the APK at sourceDir as read during the scan; sizeText holds its formatted
     * form, e.g. 5242880 becomes "5.0 MB".
     */
    private long sizeBytes;
    private String sizeText;
    private String time;
    private boolean system;
    private ApplicationInfo applicationInfo;
    private String note;
    /**
     * Checked state in the grid; BaseAppListFragment.clearSelection resets it for each visible
     * entry.
     */
    private boolean selected;

    /**
     * Works from the file on disk, not the cached fields. The length is read again from sourceDir
     * and the MD5 is computed over the whole file, so the cost grows with the APK size. A null
     * sourceDir makes new File throw, and the icon lookup needs applicationInfo.
     */
    public FileTransfer buildShareItem(Context context) {
        Logger.info("AppInfo", toString());
        FileTransfer item = new FileTransfer();
        File file = new File(sourceDir);
        String md5 = FileHashUtil.fileMd5(file);
        item.setHeader(new FileHeader(name,
                packageName + ".apk", file.length(),
                FileType.APK.value(), md5));
        // The icon is loaded fresh through PackageManager from applicationInfo, not taken from the
        // icon field.
        item.setThumbnail(new TaskThumbnail(context.getPackageManager().getApplicationIcon(applicationInfo)));
        item.setFileInfo(new FileInfo(file, null));
        return item;
    }


    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getNote() {
        return note;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSizeText() {
        return sizeText;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public String getVersion() {
        return version;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "name='" + name + '\'' +
                ", image=" + icon +
                ", version='" + version + '\'' +
                ", source='" + sourceDir + '\'' +
                ", packageName='" + packageName + '\'' +
                ", size='" + sizeText + '\'' +
                ", time='" + time + '\'' +
                '}';
    }

}
