package com.velvoto.javabean;

/**
 * 漫画 (no member is read)
 */
public class Cartoon {
}
