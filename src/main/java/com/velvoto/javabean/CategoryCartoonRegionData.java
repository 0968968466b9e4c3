package com.velvoto.javabean;

/**
 * 分类——地区 (no member is read)
 */
public class CategoryCartoonRegionData {
}
