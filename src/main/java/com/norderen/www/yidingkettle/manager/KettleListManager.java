/*
 * Holds the app's list of KettleObject entries, each with an activate flag, and stores the list as
 * XML in the private file named by XMLFILE_KETTLE_LIST. getInstance builds the single instance on
 * first use, and the constructor loads the file at that point. Later edits stay in memory until
 * submit() rewrites the whole file; setActivateKettle is the exception and submits by itself.
 * PullKettleParser converts between the file stream and KettleObject lists. The Context sits in a
 * static field that each getInstance call overwrites, and file access uses the latest one.
 */
package com.norderen.www.yidingkettle.manager;

import android.content.Context;

import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.model.PullKettleParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class KettleListManager {
    private static Context mContext = null;
    private static KettleListManager mKettleListManager = null;
    
    private List<KettleObject> kettleList = null;
    private PullKettleParser kettleParser = new PullKettleParser();
    
    private KettleListManager() {
        initKettleList();
    }
    
    public static KettleListManager getInstance(Context context) {
        // Assigns the Context before creating the instance because the constructor reads the file
        // through it.
        mContext = context;
        if (mKettleListManager == null)
            mKettleListManager = new KettleListManager();
        
        return mKettleListManager;
    }
    
    private void initKettleList() {
        kettleList = new ArrayList<KettleObject>();
        getKettleListFromXmlFile(GlobalConstants.XMLFILE_KETTLE_LIST, kettleList);
    }
    
    /**
     * Scans from index 0 and returns the first kettle whose flag is set, or null when none is;
     * getIndexOfActivateKettle uses the same scan but returns -1 instead.
     */
    public KettleObject getActivateKettle() {
        if (kettleList == null || kettleList.size() == 0)
            return null;
        for (int i = 0; i < kettleList.size(); i++) {
            if (kettleList.get(i).isActivate() == true)
                return kettleList.get(i);
        }
        return null;
    }
    
    public int getIndexOfActivateKettle() {
        if (kettleList == null || kettleList.size() == 0)
            return -1;
        for (int i = 0; i < kettleList.size(); i++) {
            if (kettleList.get(i).isActivate() == true)
                return i;
        }
        return -1;
    }
    
    /**
     * Clears the flag on the current active kettle, sets it on the chosen one and saves at once.
     * An index at or past the end does nothing, while a negative one reaches ArrayList.get.
     * Choosing the kettle that is already active clears and resets the same flag, then still
     * rewrites the file.
     */
    public void setActivateKettle(int index) {
        if (index < kettleList.size()) {
            if (getActivateKettle() != null)
                getActivateKettle().setActivate(false);
            kettleList.get(index).setActivate(true);
            this.submit();
        }
    }
    
    public int getKettleCount() {
        return kettleList.size();
    }
    
    public KettleObject getKettle(int index) {
        if (index >= kettleList.size())
            return null;
        return kettleList.get(index);
    }
    
    /**
     * Append, insert and the remove methods change memory only, so submit() must follow to keep
     * the change; insertKettle passes the index straight to ArrayList.add, which accepts 0 through
     * size.
     */
    public boolean appendKettle(KettleObject kettle) {
        return kettleList.add(kettle);
    }
    
    public boolean insertKettle(int index, KettleObject kettle) {
        kettleList.add(index, kettle);
        return true;
    }
    
    public void removeKettle(int index) {
        kettleList.remove(index);
    }
    
    public void removeKettle(KettleObject kettle) {
        kettleList.remove(kettle);
    }
    
    public void removeAll() {
        kettleList.clear();
    }
    
    public boolean submit() {
        return setKettleListToXmlFile(GlobalConstants.XMLFILE_KETTLE_LIST, kettleList);
    }

    
    /**
     * 从Xml文件解析出热水壶列表,保存到指定参数中
     * 
     * @param xmlFileName
     * @param kettle_list
     * @return
     */
    protected boolean getKettleListFromXmlFile(String xmlFileName, List<KettleObject> kettle_list) {
        boolean result = false;
        
        if (kettle_list == null || xmlFileName == null)
            return result;
        
        FileInputStream fis;
        try {
            fis = mContext.openFileInput(xmlFileName);
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        List<KettleObject> tmpKettleList;
        try {
            tmpKettleList = kettleParser.parse(fis);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return result;
        }
        // The caller's list is cleared only after a successful parse, so a missing file or a parse
        // exception returns false and keeps the old contents. Elements are copied in one by one so
        // the caller keeps the same list object.
        kettle_list.clear();
        if (tmpKettleList != null) {
            for (int i = 0; i < tmpKettleList.size(); i++) {
                kettle_list.add(tmpKettleList.get(i));
            }
        }
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        result = true;
        
        return result;
    }
    
    /**
     * 将热水壶列表封装成Xml数据后保存到本地Xml文件中
     * 
     * @param xmlFileName
     * @param kettle_list
     * @return
     */
    protected boolean setKettleListToXmlFile(String xmlFileName, List<KettleObject> kettle_list) {
        boolean result = false;
        
        if (xmlFileName == null || kettle_list == null)
            return result;
        
        // Builds the XML string before opening the file, so a serialization exception returns
        // false and leaves the saved file as it was; MODE_PRIVATE then overwrites earlier contents
        // with the UTF-8 bytes.
        String xmlContent;
        try {
            xmlContent = kettleParser.serialize(kettle_list);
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
