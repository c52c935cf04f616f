package com.melridex.synapse.Utilities.mediapicker.bucket;

/**
 * One MediaStore folder (bucket). Bucket id -1 stands for all folders together.
 */
public class BucketInfo {
	public int bucketId;
	public String bucketName;
	public int itemCount;
	/**
	 * File of the folder's first item, shown as its picture.
	 */
	public String coverPath;

	public BucketInfo(int bucketId, String bucketName, String coverPath) {
		this.bucketId = bucketId;
		this.bucketName = bucketName;
		this.coverPath = coverPath;
	}
}
