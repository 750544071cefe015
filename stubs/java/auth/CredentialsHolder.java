// Stand-in for the renamed OSS SDK STS credentials; client.OssClient turns them into the served
// SDK's OSSStsTokenCredentialProvider.
package auth;

public class CredentialsHolder {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
}
