package com.norderen.www.yidingkettle.model;

import java.io.InputStream;
import java.util.List;

/**
 * Package-private. PullHisRecordParser is its public implementation and uses XML.
 */
interface HisRecordParser {

    /**
     * 解析输入流 得到 HisRecordObject集合
     */
    public List<HisRecordObject> parse(InputStream is) throws Exception;

    /**
     * 序列化 HisRecordObject 得到 字符串
     */
    public String serialize(List<HisRecordObject> hisRecordList) throws Exception;


}
