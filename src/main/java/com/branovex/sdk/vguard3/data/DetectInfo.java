package com.branovex.sdk.vguard3.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One detection: the scanned file, the malware name the engine gave it, whether it is an installed
 * app or a plain file, and the engine that found it. Handed to the result screen as a Parcelable.
 */
public class DetectInfo implements Parcelable {
    public enum FileType { APP, FILE }

    private final String filePath;
    private final String detectName;
    private final FileType fileType;
    private final String engine;

    public DetectInfo(String filePath, String detectName, FileType fileType, String engine) {
        this.filePath = filePath;
        this.detectName = detectName;
        this.fileType = fileType;
        this.engine = engine;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The package of an installed app, taken from its install folder ("/data/app/<package>-<suffix>/base.apk");
     * null for a plain file.
     */
    public String getPkgName() {
        if (fileType != FileType.APP || filePath == null) {
            return null;
        }
        File parent = new File(filePath).getParentFile();
        if (parent == null) {
            return null;
        }
        String dir = parent.getName();
        int dash = dir.indexOf('-');
        return dash > 0 ? dir.substring(0, dash) : dir;
    }

    public String getDetectName() {
        return detectName;
    }

    public FileType getFileType() {
        return fileType;
    }

    @Override
    public String toString() {
        return "DetectInfo{" + filePath + ", " + detectName + ", " + fileType + ", " + engine + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(detectName);
        dest.writeString(fileType == null ? null : fileType.name());
        dest.writeString(engine);
    }

    public static final Creator<DetectInfo> CREATOR = new Creator<DetectInfo>() {
        @Override
        public DetectInfo createFromParcel(Parcel in) {
            String path = in.readString();
            String name = in.readString();
            String type = in.readString();
            return new DetectInfo(path, name, type == null ? null : FileType.valueOf(type), in.readString());
        }

        @Override
        public DetectInfo[] newArray(int size) {
            return new DetectInfo[size];
        }
    };
}
