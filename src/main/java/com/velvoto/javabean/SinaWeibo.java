package com.velvoto.javabean;

/**
 * 新浪微博分享设置 (no member is read)
 */
public class SinaWeibo {
}
