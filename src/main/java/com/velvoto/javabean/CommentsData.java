package com.velvoto.javabean;

/**
 * 评论 (no member is read)
 */
public class CommentsData {
}
