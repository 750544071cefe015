// Stand-in for the renamed OSS SDK upload result; callers only pass it along.
package model;

public class UploadResultInfo {
}
