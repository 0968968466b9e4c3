package com.velvoto.javabean;

/**
 * 分类 (no member is read)
 */
public class Category {
}
