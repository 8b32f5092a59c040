/*
 * Uploads files in two rounds. checkFileMd5 hashes each file and asks the server which hashes it
 * already holds, and only the missing files go on to uploadFile. Results reach the caller through
 * UploadListener as either a list of relative paths or a failure message. The listener is used
 * without null checks, so setUploadListener must be called before any upload starts. Both requests
 * run asynchronously through Task callbacks, and every form also carries a token from
 * EncryptUtils.
 */
package com.up72.ywbook.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.up72.ywbook.task.Callback;
import com.up72.ywbook.task.Task;
import com.up72.ywbook.ui.UploadService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 文件上传
 */

public class FileUploadUtils {

    private final String TAG = FileUploadUtils.class.getSimpleName();
    public UploadListener uploadListener;
    /**
     * Filled in checkFileMd5 and walked in uploadFile's success callback.
     */
    private List<Map<String, File>> fileList = new ArrayList<>();

    public interface UploadListener {
        void getUrlList(List<String> urlList);

        void getUpFailure(String message);
    }

    /**
     * Hashes every file before sending anything. If any file can't be read, the listener gets a
     * read-failure message and no request is made. The form repeats the fileMd5 and token fields
     * once for each file. fileMap is keyed by hash, so two identical files collapse into a single
     * entry.
     */
    public void checkFileMd5(List<File> multipleFiles) {
        MultipartBody.Builder params = new MultipartBody.Builder().setType
                (MultipartBody.FORM);
        String fileMd5;
        final Map<String, File> fileMap = new HashMap<>();
        for (int i = 0; i < multipleFiles.size(); i++) {
            fileMd5 = FileMd5Util.getMd5(multipleFiles.get(i));
            if (fileMd5 == null) {
                uploadListener.getUpFailure("文件读取失败");
                return;
            }
            fileMap.put(fileMd5, multipleFiles.get(i));
            fileList.add(fileMap);
            params.addFormDataPart("fileMd5", fileMd5);
            params.addFormDataPart("token", EncryptUtils.generateToken());
        }
        MultipartBody multipartBody = params.build();
        Task.createUpLoad(UploadService.class).isExistsMd5(multipartBody)
                .enqueue(new Callback<List<Map<String, String>>>() {
            @Override
            public void onSuccess(@Nullable List<Map<String, String>> maps) {
                // A null or empty reply is reported as a verification failure rather than as
                // success with no paths.
                if (maps == null || maps.isEmpty()) {
                    uploadListener.getUpFailure("验证有误！");
                } else {
                    List<File> files = new ArrayList<>();
                    List<String> urlList = new ArrayList<>();
                    List<Map<String, String>> existsMapList = new ArrayList<>();
                    for (Map<String, String> map : maps) {
                        // Only the exact string "true" counts as already stored; any other value,
                        // including a missing key, sends the file for upload. Every entry's
                        // relativePath is collected, because urlList is reported directly when
                        // nothing needs uploading.
                        boolean isExists = "true".equals(map.get("isExists"));
                        String relativePath = map.get("relativePath");
                        urlList.add(relativePath);
                        if (!isExists) {
                            // Finds the local file by the hash the server echoes back, so the
                            // reply must carry the same fileMd5 strings that were sent.
                            File file = fileMap.get(map.get("fileMd5"));
                            files.add(file);
                        } else {
                            existsMapList.add(map);
                        }
                        Log.e(TAG,"isExists : " + isExists);
                    }
                    // Entries for already-stored files are handed to uploadFile, so their paths
                    // can be reported together with those of the newly uploaded files.
                    if (files.size() > 0) {
                        uploadFile(files, existsMapList);
                    } else {
                        uploadListener.getUrlList(urlList);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull String message) {
                uploadListener.getUpFailure(message);
            }
        });
    }

    /**
     * 上传文件
     *
     */
    private void uploadFile(@NonNull List<File> multipleFiles, final List<Map<String, String>> existsMapList) {
        if (multipleFiles.size() == 0)
            return;
        MultipartBody.Builder params = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (File file : multipleFiles) {
            String name = null;
            try {
                // The originalName part carries the URL-encoded name, while the file part uses the
                // raw name. If encoding fails, name stays null.
                name = URLEncoder.encode(file.getName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            params.addFormDataPart("originalName", name);
            params.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file));
        }
        params.addFormDataPart("fileSingleSizeLimit", "20971520");
        params.addFormDataPart("fileSizeLimit", "20MB");//20971520

        params.addFormDataPart("token", EncryptUtils.generateToken());

        MultipartBody multipartBody = params.build();
        Task.createUpLoad(UploadService.class).uploadFile(multipartBody)
                .enqueue(new Callback<List<Map<String, String>>>() {

            @Override
            public void onSuccess(@Nullable List<Map<String, String>> uploadedList) {
                // Newly uploaded entries are appended after the already-stored ones, and the path
                // list is built from that combined list. With one stored file S and one uploaded
                // file U, the listener receives [pathS, pathU].
                if (uploadedList != null && uploadedList.size() > 0) {
                    existsMapList.addAll(existsMapList.size(), uploadedList);
                    List<Map<String, String>> maps = new ArrayList<>();
                    for (Map<String, File> md5FileMap : fileList) {
                        for (Map<String, String> existsMap : existsMapList) {
                            if (existsMap.get("fileMd5").equals(md5FileMap.get("fileMd5"))) {
                                maps.add(existsMap);
                            }
                        }
                    }
                    List<String> urlList = new ArrayList<>();
                    for (Map<String, String> map : existsMapList) {
                        String relativePath = map.get("relativePath");
                        urlList.add(relativePath);
                    }
                    uploadListener.getUrlList(urlList);
                } else {
                    // A null or empty upload reply is reported as an upload failure.
                    uploadListener.getUpFailure("上传失败");
                }
            }

            @Override
            public void onFailure(@NonNull String message) {
                Log.e(TAG, message);
                uploadListener.getUpFailure(message);
            }
        });
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }
}
