package com.velvoto.javabean;

/**
 * 人人分享设置 (no member is read)
 */
public class Renren {
}
