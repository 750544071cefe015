/*
 * Holds the settings for one image upload as plain mutable fields, with no checks or defaults. The
 * upload code reads them back through the getters. setData keeps the caller's array itself, so
 * later changes to that array show through getData. expiration is a boxed Long and stays null
 * until set. Each setter simply overwrites its field, so setting a field a second time replaces
 * the earlier value.
 */
package com.velriria.multimodal_dialog.oss;

/**
 * What an image upload needs: the endpoint, STS credentials, bucket and object key, the bytes or a
 * file path, and how long (seconds) the returned URL stays valid.
 */
public class OssParam {
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String buckName;
    private String objectKey;
    private byte[] data;
    private String filePath;
    private Long expiration;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String getBuckName() {
        return buckName;
    }

    public void setBuckName(String buckName) {
        this.buckName = buckName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getExpiration() {
        return expiration;
    }

    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }
}
