package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's download listener type, which
 * UmengUpdateAgent.setOnDownloadListener takes (the app passes null; the stand-in never downloads).
 */
public interface UmengDownloadListener {
}
