/*
 * Wraps Tencent Cloud VOD. uploadFile pushes a local file, deleteFile removes media by fileId, and
 * getMediaCoverInfo fetches cover URLs. Each of these builds its own client per call over the
 * shared proxy-aware HttpProfile. getFileLength and getFileDuration read size and play length from
 * the local file with no network call, the latter through JAVE.
 */
package io.v.nutz.trainEducation.util;

import com.qcloud.vod.VodUploadClient;
import com.qcloud.vod.model.VodUploadRequest;
import com.qcloud.vod.model.VodUploadResponse;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.vod.v20180717.VodClient;
import com.tencentcloudapi.vod.v20180717.models.DeleteMediaRequest;
import com.tencentcloudapi.vod.v20180717.models.DeleteMediaResponse;
import com.tencentcloudapi.vod.v20180717.models.DescribeMediaInfosRequest;
import com.tencentcloudapi.vod.v20180717.models.DescribeMediaInfosResponse;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.nutz.boot.AppContext;
import org.nutz.lang.Lang;

import ws.schild.jave.EncoderException;
import ws.schild.jave.MultimediaInfo;
import ws.schild.jave.MultimediaObject;

/**
 * 腾讯云视频点播服务
 */
public class TencentVideoService {

    //点播应用
    public final static Long subAppId = 0L;

    //分类ID
    public final static Long trainEducationClassId = 906527L;

    /**
     * 设置了 vod.proxy（host:port）时，三个客户端都经由它以 http 访问云点播
     */
    private static HttpProfile httpProfile() {
        // A fresh profile is built per call because deleteFile and getMediaCoverInfo set an
        // endpoint on it. The proxy host is everything before the last colon and the port
        // everything after, so "proxyhost:3128" gives host proxyhost and port 3128. A value with
        // no colon makes substring throw, and a non-numeric port throws NumberFormatException.
        HttpProfile httpProfile = new HttpProfile();
        String proxy = AppContext.getDefault().getConf().get("vod.proxy", "");
        if (!proxy.isEmpty()) {
            httpProfile.setProtocol(HttpProfile.REQ_HTTP);
            httpProfile.setProxyHost(proxy.substring(0, proxy.lastIndexOf(':')));
            httpProfile.setProxyPort(Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1)));
        }
        return httpProfile;
    }

    /**
     * 将本地文件上传到腾讯云点播
     *
     * @param file 待上传文件
     * @return 上传返回文件
     * @throws Exception 异常
     */
    public static VodUploadResponse uploadFile(File file, long classId) throws Exception {
        VodUploadClient client = new VodUploadClient("YOUR_SECRET_ID", "YOUR_SECRET_KEY", httpProfile());
        VodUploadRequest request = new VodUploadRequest();
        request.setMediaFilePath(file.getPath());
        request.setProcedure("captureCover");
        request.setSubAppId(subAppId);
        request.setClassId(classId);
        // Uploads to the ap-guangzhou region under the class subAppId constant and the caller's
        // classId, naming the captureCover procedure in the request.
        return client.upload("ap-guangzhou", request);
    }

    /**
     * 根据文件的唯一标识fileId删除文件
     *
     * @param fileId 文件唯一标识
     * @return Response
     * @throws TencentCloudSDKException
     */
    public static DeleteMediaResponse deleteFile(String fileId, long subAppId) throws TencentCloudSDKException {

            Credential cred = new Credential("YOUR_SECRET_ID", "YOUR_SECRET_KEY"); 
            HttpProfile httpProfile = httpProfile();
            httpProfile.setEndpoint("vod.tencentcloudapi.com");
            ClientProfile clientProfile = new ClientProfile();
            clientProfile.setHttpProfile(httpProfile);
            VodClient client = new VodClient(cred, "", clientProfile);
            DeleteMediaRequest req = new DeleteMediaRequest();
            req.setFileId(fileId);
            // Uses the caller's subAppId argument, which shadows the class constant of the same
            // name.
            req.setSubAppId(subAppId);
            return client.DeleteMedia(req);
    }

    /**
     * 获取文件长度
     *
     * @param file 文件
     * @return 文件长度
     */
    public static String getFileLength(File file) {
        long fileLength = file.length();
        // Divides bytes by 1048576 and rounds half up to whole megabytes. For example, 1572864
        // bytes is 1.5 and becomes "2MB", while anything under 524288 bytes reads "0MB".
        return Math.round((fileLength / (1024.0 * 1024.0))) + "MB";
    }

    /**
     * 获取文件时长
     *
     * @param file 文件
     * @return 文件时间长度
     */
    public static long getFileDuration(File file) throws EncoderException {
        MultimediaObject multimediaObject = new MultimediaObject(file);
        MultimediaInfo multimediaInfo = multimediaObject.getInfo();
        // JAVE reports duration in milliseconds. Dividing by 1000.0 and taking the ceiling rounds
        // any partial second up, so 61500 ms gives 62 seconds.
        return (int) Math.ceil(multimediaInfo.getDuration() / 1000.0);
    }

    /**
     * 获取媒体文件封面信息
     *
     * @param fileIds 媒体文件Id
     * @return 视频封面链接
     */
    public static List<HashMap<String, String>> getMediaCoverInfo(String[] fileIds) {
        try {
            Credential cred = new Credential("YOUR_SECRET_ID", "YOUR_SECRET_KEY");
            HttpProfile httpProfile = httpProfile();
            httpProfile.setEndpoint("vod.tencentcloudapi.com");
            ClientProfile clientProfile = new ClientProfile();
            clientProfile.setHttpProfile(httpProfile);
            VodClient client = new VodClient(cred, "", clientProfile);
            DescribeMediaInfosRequest req = new DescribeMediaInfosRequest();
            req.setSubAppId(subAppId);
            req.setFileIds(fileIds);
            // Only the basicInfo filter is requested, which carries the cover URL read below.
            req.setFilters(new String[]{"basicInfo"});
            DescribeMediaInfosResponse resp = client.DescribeMediaInfos(req);
            System.out.println(DescribeMediaInfosResponse.toJsonString(resp));
            // A null or empty media set yields null rather than an empty list. So does any
            // exception, including one from an entry without basic info, since the mapping runs
            // inside the try. Callers must check for null.
            if (Lang.isEmpty(resp.getMediaInfoSet())) {
                return null;
            } else {
                return Arrays.stream(resp.getMediaInfoSet())
                        .map(v -> new HashMap<String, String>(2) {{
                            put("coverUrl", v.getBasicInfo().getCoverUrl());
                            put("fileId", v.getFileId());
                        }}).collect(Collectors.toList());
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
