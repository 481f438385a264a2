package com.norderen.www.yidingkettle.model;

import java.io.InputStream;
import java.util.List;

/**
 * Package-private. PullKettleParser implements it with the XML pull API.
 */
interface KettleParser {

    /**
     * 解析输入流 得到 KettleObject集合
     */
    public List<KettleObject> parse(InputStream is) throws Exception;

    /**
     * 序列化 KettleObject 得到 字符串
     */
    public String serialize(List<KettleObject> kettle_list) throws Exception;
}
