package com.norderen.www.yidingkettle.model;

import java.io.InputStream;
import java.util.List;

/**
 * Package-private. PullModeParser implements it and writes custom modes before predefined ones.
 */
interface ModeParser {

    /**
     *  解析输入流 得到 ModeObject集合
     */
    public List<ModeObject> parse(InputStream is) throws Exception;

    /**
     *  序列化 ModeObject集合 得到 字符串
     */
    public String serialize(List<ModeObject> modes) throws Exception;


}
