/*
 * Keeps the app's modes in one ModeGroup that is split into custom and predefined lists. The group
 * is stored as XML in the private file named by XMLFILE_MODE_INFO, and a built-in default set is
 * read from the assets file named by XMLFILE_DEFAULT_PREDEFINE_MODE. When getInstance first builds
 * the instance, it loads the saved file and falls back to the assets defaults if that gives an
 * empty group. Edits stay in memory until submit(), which writes both lists back as one list.
 * PullModeParser handles both directions, and on load each mode is sorted into a list by its
 * getType value.
 */
package com.norderen.www.yidingkettle.manager;

import android.content.Context;

import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.model.ModeGroup;
import com.norderen.www.yidingkettle.model.ModeObject;
import com.norderen.www.yidingkettle.model.PullModeParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ModeGroupManager {
    private static Context mContext = null;
    private static ModeGroupManager mModeGroupManager = null;
    
    private ModeGroup modeGroup = null;
    private PullModeParser modeParser = new PullModeParser();
    
    private ModeGroupManager() {
        initModeGroup();
    }
    
    public static ModeGroupManager getInstance(Context context) {
        mContext = context;
        if (mModeGroupManager == null)
            mModeGroupManager = new ModeGroupManager();
        
        return mModeGroupManager;
    }
    
    private void initModeGroup() {
        modeGroup = new ModeGroup();
        // A missing or unparsable saved file returns false without touching the new group, which
        // then falls through to the isEmpty check.
        getModeGroupFromXmlFile(modeGroup, GlobalConstants.XMLFILE_MODE_INFO);
        // Defaults loaded from assets are held only in memory here; they reach the saved file only
        // when submit() is called.
        if (modeGroup.isEmpty())
            getModeGroupFromAssets(modeGroup, GlobalConstants.XMLFILE_DEFAULT_PREDEFINE_MODE);
        else {
            // 用assets中默认预定义模式的英文名称更新已保存的预定义模式
            ModeGroup tmpModeGroup = new ModeGroup();
            // For each saved predefined mode, the first assets mode with the same id supplies its
            // English name; saved modes with no match keep their own, and nothing else changes.
            // Nothing is saved here, so the refreshed names persist only after a later submit().
            getModeGroupFromAssets(tmpModeGroup, GlobalConstants.XMLFILE_DEFAULT_PREDEFINE_MODE);
            for (ModeObject predefineMode : modeGroup.predefineModeList) {
                for (ModeObject tmpMode : tmpModeGroup.predefineModeList) {
                    if (predefineMode.getId() == tmpMode.getId()) {
                        predefineMode.setNameEn(tmpMode.getNameEn());
                        break;
                    }
                }
            }
        }
    }
    
    public int getCustomModeCount() {
        return modeGroup.customModeList.size();
    }
    
    public int getPredefineModeCount() {
        return modeGroup.predefineModeList.size();
    }
    
    /**
     * Index checks in these getters cover only the upper bound: an index past the end returns
     * null, while a negative index reaches ArrayList.get.
     */
    public ModeObject getCustomMode(int index) {
        if (index >= modeGroup.customModeList.size())
            return null;
        return modeGroup.customModeList.get(index);
    }
    
    public ModeObject getPredefineMode(int index) {
        if (index >= modeGroup.predefineModeList.size())
            return null;
        return modeGroup.predefineModeList.get(index);
    }
    
    /**
     * Edits made through these methods change memory only, so submit() must follow for them to
     * survive a restart.
     */
    public boolean appendCustomMode(ModeObject mode) {
        return modeGroup.customModeList.add(mode);
    }
    
    public boolean appendPredefineMode(ModeObject mode) {
        return modeGroup.predefineModeList.add(mode);
    }
    
    public boolean insertCustomMode(int index, ModeObject mode) {
        modeGroup.customModeList.add(index, mode);
        return true;
    }
    
    public boolean insertPredefineMode(int index, ModeObject mode) {
        modeGroup.predefineModeList.add(index, mode);
        return true;
    }
    
    public void removeCustomMode(int index) {
        modeGroup.customModeList.remove(index);
    }
    
    public void removePredefineMode(int index) {
        modeGroup.predefineModeList.remove(index);
    }
    
    public void removeAllCustomMode() {
        modeGroup.customModeList.clear();
    }
    
    public void removeAllPredefineMode() {
        modeGroup.predefineModeList.clear();
    }
    
    public boolean submit() {
        return setModeGroupToXmlFile(GlobalConstants.XMLFILE_MODE_INFO, modeGroup);
    }
    
    /**
     * 从assets文件夹下的Xml文件解析出模式列表,保存到指定参数中
     * 
     * @param mode_group
     * @param assetsXmlFileName
     * @return
     */
    public boolean getModeGroupFromAssets(ModeGroup mode_group, String assetsXmlFileName) {
        boolean result = true;
        
        if (mode_group == null || assetsXmlFileName == null) {
            result = false;
            return result;
        }
        InputStream is;
        // Reads through AssetManager from the package's assets rather than from the private files
        // used by getModeGroupFromXmlFile.
        try {
            is = mContext.getAssets().open(assetsXmlFileName);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        List<ModeObject> modeList;
        try {
            modeList = modeParser.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        // The group is cleared only after parsing succeeds, so a failure leaves it unchanged;
        // modes whose type is neither MODE_TYPE_CUSTOM nor MODE_TYPE_PREDEFINE are left out of
        // both lists.
        mode_group.clear();
        if (modeList != null) {
            for (ModeObject mode : modeList) {
                if (ModeObject.MODE_TYPE_CUSTOM == mode.getType()) { // 自定义模式
                    mode_group.customModeList.add(mode);
                }
                else if (ModeObject.MODE_TYPE_PREDEFINE == mode.getType()) { // 预定义模式
                    mode_group.predefineModeList.add(mode);
                }
            }
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * 从Xml文件解析出模式列表,保存到指定参数中
     * 
     * @param mode_group
     * @param xmlFileName
     * @return
     */
    public boolean getModeGroupFromXmlFile(ModeGroup mode_group, String xmlFileName) {
        boolean result = true;
        
        if (mode_group == null || xmlFileName == null) {
            result = false;
            return result;
        }
        FileInputStream fis;
        try {
            fis = mContext.openFileInput(xmlFileName);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        List<ModeObject> modeList;
        try {
            modeList = modeParser.parse(fis);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
        
        // Uses the same split as the assets loader and keeps file order within each list: a file
        // holding custom C1, custom C2 and predefined P1 reloads as customModeList [C1, C2] and
        // predefineModeList [P1].
        mode_group.clear();
        if (modeList != null) {
            for (ModeObject mode : modeList) {
                if (ModeObject.MODE_TYPE_CUSTOM == mode.getType()) { // 自定义模式
                    mode_group.customModeList.add(mode);
                }
                else if (ModeObject.MODE_TYPE_PREDEFINE == mode.getType()) { // 预定义模式
                    mode_group.predefineModeList.add(mode);
                }
            }
        }
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * 将模式列表封装成Xml数据后保存到本地Xml文件中
     * 
     * @param xmlFileName
     * @param mode_group
     * @return
     */
    public boolean setModeGroupToXmlFile(String xmlFileName, ModeGroup mode_group) {
        boolean result = false;
        
        if (xmlFileName == null || mode_group == null)
            return result;
        
        // Custom modes go first, then predefined ones; on load, each mode's type decides which
        // list it returns to, not its position.
        List<ModeObject> tmpList = new ArrayList<ModeObject>();
        tmpList.addAll(mode_group.customModeList);
        tmpList.addAll(mode_group.predefineModeList);
        
        String xmlContent;
        try {
            // Serializing before opening the file means an exception here leaves the saved file as
            // it was; MODE_PRIVATE then replaces its contents with the UTF-8 bytes.
            xmlContent = modeParser.serialize(tmpList);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        
        FileOutputStream fos;
        try {
            fos = mContext.openFileOutput(xmlFileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return result;
        }
        try {
            fos.write(xmlContent.getBytes("UTF-8"));
            fos.close();
            result = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        
        return result;
    }
    
}
