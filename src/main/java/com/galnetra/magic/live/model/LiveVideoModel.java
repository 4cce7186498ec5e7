/*
 * Holds one live video job record (stream address, thumbnail, timing, status and layout tags) as a
 * mutable bean and passes it between Android components through Parcelable. writeToParcel and the
 * Parcel constructor must write and read the fields in exactly the same sequence, with each
 * nullable boxed number preceded by a presence byte. Three derived checks read the status,
 * showType and jobTag strings without storing extra state. Setters do no validation, so any field
 * may stay null.
 */
package com.galnetra.magic.live.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class LiveVideoModel implements Parcelable {
    private String endMas;
    private String userId;
    // 当前任务id
    private Long jobId;
    // 当前租户id
    private String tenantId;
    // 缩略图
    private String thumbImage;
    private String url;
    private String enterpriseName;
    //当前流id
    private String outId;
    private String startTime;
    private String endTime;
    private String startType;
    private Float recordTime;
    private Long jobStart;
    // pause 停用
    private String status;
    private String name;
    private String userName;
    private String mediaId;
    private String jobTag;
    private String showType;

    /**
     * No-argument constructor that leaves every field null, for callers that fill the bean through
     * its setters.
     */
    public LiveVideoModel() {
    }

    public String getEndMas() {
        return endMas;
    }

    public void setEndMas(String endMas) {
        this.endMas = endMas;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }

    public String getOutId() {
        return outId;
    }

    public void setOutId(String outId) {
        this.outId = outId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartType() {
        return startType;
    }

    public void setStartType(String startType) {
        this.startType = startType;
    }

    public Float getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(Float recordTime) {
        this.recordTime = recordTime;
    }

    public Long getJobStart() {
        return jobStart;
    }

    public void setJobStart(Long jobStart) {
        this.jobStart = jobStart;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getJobTag() {
        return jobTag;
    }

    public void setJobTag(String jobTag) {
        this.jobTag = jobTag;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    /**
     * Matches the status case-insensitively, so "pause" and "PAUSE" both give true, while a null
     * status gives false rather than throwing. The result is never null despite the boxed type.
     */
    public Boolean isPause() {
        return status != null && TextUtils.equals("pause", status.toLowerCase());
    }

    /**
     * @return 是否是竖屏视频
     */
    public Boolean isPortrait() {
        // Treats a missing layout as portrait: null or "" gives true, "9:16" gives true, and any
        // other value such as "16:9" gives false.
        return TextUtils.equals("9:16", showType) || TextUtils.isEmpty(showType);
    }

    public Boolean isMeeting() {
        // Same null-guarded, case-insensitive comparison as isPause, applied to jobTag with
        // "meeting".
        return jobTag != null && TextUtils.equals("meeting", jobTag.toLowerCase());
    }

    /**
     * Rebuilds the object by reading values in the order writeToParcel wrote them; inserting or
     * reordering a read here without the matching write would shift every later field.
     */
    protected LiveVideoModel(Parcel in) {
        endMas = in.readString();
        userId = in.readString();
        tenantId = in.readString();
        thumbImage = in.readString();
        url = in.readString();
        enterpriseName = in.readString();
        outId = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        startType = in.readString();
        // A leading byte of 0 means the sender had null, so no float follows and nothing more is
        // read; any other byte means the float itself comes next.
        if (in.readByte() == 0) {
            recordTime = null;
        } else {
            recordTime = in.readFloat();
        }
        if (in.readByte() == 0) {
            jobStart = null;
        } else {
            jobStart = in.readLong();
        }
        status = in.readString();
        name = in.readString();
        userName = in.readString();
        mediaId = in.readString();
        jobTag = in.readString();
        showType = in.readString();
        // jobId is declared near the top of the class but travels last in the parcel, so this read
        // has to stay after showType to line up with the writer.
        if (in.readByte() == 0) {
            jobId = null;
        } else {
            jobId = in.readLong();
        }
    }

    /**
     * Creator instance, held in the static CREATOR field that the Android Parcelable mechanism
     * uses to unparcel this class and to allocate typed arrays of it.
     */
    public static final Creator<LiveVideoModel> CREATOR = new Creator<LiveVideoModel>() {
        @Override
        public LiveVideoModel createFromParcel(Parcel in) {
            return new LiveVideoModel(in);
        }

        @Override
        public LiveVideoModel[] newArray(int size) {
            return new LiveVideoModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because the object carries no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(endMas);
        dest.writeString(userId);
        dest.writeString(tenantId);
        dest.writeString(thumbImage);
        dest.writeString(url);
        dest.writeString(enterpriseName);
        dest.writeString(outId);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(startType);
        // For example, a recordTime of 12.5 is written as byte 1 then 12.5f, while null is written
        // as a single byte 0.
        if (recordTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(recordTime);
        }
        if (jobStart == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(jobStart);
        }
        dest.writeString(status);
        dest.writeString(name);
        dest.writeString(userName);
        dest.writeString(mediaId);
        dest.writeString(jobTag);
        dest.writeString(showType);
        // Kept last to match the final read in the Parcel constructor; new fields must be added at
        // the same position on both sides.
        if (jobId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(jobId);
        }
    }
}
