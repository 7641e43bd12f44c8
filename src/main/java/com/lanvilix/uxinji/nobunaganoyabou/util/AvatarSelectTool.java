/*
 * Constructing it shows the two-choice dialog at once. The choice starts the camera or the gallery
 * for a result; the caller's onActivityResult has to pass the camera result on to startPhotoZoom
 * and, on CROP_RESULT, read the square image from getTempImgFile. The avatar field is just a
 * holder the caller sets and reads, and deleteDirectory stands apart as a recursive delete.
 */
package com.lanvilix.uxinji.nobunaganoyabou.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Offers camera or gallery for a new avatar. The gallery pick comes back cropped with request code
 * 111; the camera shot comes back with request code 2 and is then cropped by startPhotoZoom (111).
 * Both write the temp image getTempImgFile().
 */
public class AvatarSelectTool {
	public static final int CROP_RESULT = 111;
	public static final int CAMERA_RESULT = 2;

	private Activity activity;
	private String filePath;
	private File tempImgFile;
	private Bitmap avatar;

	public AvatarSelectTool(Activity activity) {
		this.activity = activity;
		filePath = new File(FileManager.getSaveFilePath(), "avatar").getAbsolutePath();
		// Created up front so the camera and the cropper can write the temp file inside it.
		new File(filePath).mkdirs();
		tempImgFile = new File(filePath, "avatar_temp.jpg");
		new AlertDialog.Builder(activity).setTitle("设置头像")
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is 拍照, the camera; any other index picks from the album.
						if (which == 0) {
							takePhoto();
						} else {
							pickPhoto();
						}
					}
				}).show();
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its full-size shot to the temp file, which startPhotoZoom then crops
		// into the same file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImgFile));
		activity.startActivityForResult(intent, CAMERA_RESULT);
	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		putCropExtras(intent);
		activity.startActivityForResult(intent, CROP_RESULT);
	}

	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		putCropExtras(intent);
		activity.startActivityForResult(intent, CROP_RESULT);
	}

	// 裁剪成正方形，结果写入临时文件
	private void putCropExtras(Intent intent) {
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImgFile));
	}

	public File getTempImgFile() {
		return tempImgFile;
	}

	public String getFilePath() {
		return filePath;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	public static void deleteDirectory(String path) {
		File dir = new File(path);
		// Children are deleted first, as a non-empty directory can't be deleted; listFiles gives
		// null for a missing path or a plain file, and then only the final delete runs.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file.getAbsolutePath());
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
