package com.lanrovan.util;

/**
 * 常用运营商类型
 */
public enum OperatorType {
    // 中国移动
    China_Mobile,
    // 中国联通
    China_Unicom,
    // 中国电信
    China_Telecom,
    // 未知
    Unknown,
}
