/*
 * Keeps an oldest-first list of HisRecordObject entries in memory and saves it as XML in the app's
 * private file named by XMLFILE_HEATWATER_HISTORYRECORD. The single instance reads that file once,
 * when getInstance first builds it. After that, append and the remove calls change only the
 * in-memory list until submit() rewrites the file. PullHisRecordParser turns the file stream into
 * records and turns records back into an XML string. The Context is a static field that every
 * getInstance call replaces, and the file methods use whichever Context was passed last.
 */
package com.norderen.www.yidingkettle.manager;

import android.content.Context;

import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.model.HisRecordObject;
import com.norderen.www.yidingkettle.model.PullHisRecordParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HisRecordListManager {
    private static Context mContext = null;
    private static HisRecordListManager mHisRecordListManager = null;
    
    private List<HisRecordObject> hisRecordList = null;
    private PullHisRecordParser hisRecordParser = new PullHisRecordParser();
    
    private HisRecordListManager() {
        initHisRecordList();
    }
    
    /**
     * Stores the Context before the null check because the constructor's file read needs one on
     * the first call.
     */
    public static HisRecordListManager getInstance(Context context) {
        mContext = context;
        if (mHisRecordListManager == null)
            mHisRecordListManager = new HisRecordListManager();
        
        return mHisRecordListManager;
    }
    
    private void initHisRecordList() {
        hisRecordList = new ArrayList<HisRecordObject>();
        getHisRecordListFromXmlFile(GlobalConstants.XMLFILE_HEATWATER_HISTORYRECORD, hisRecordList);
    }
    
    public int getHisRecordCount() {
        return hisRecordList.size();
    }
    
    /**
     * Only the upper bound is checked: an index at or past the end returns null, but a negative
     * index reaches ArrayList.get, so callers must pass 0 or more.
     */
    public HisRecordObject getHisRecord(int index) {
        if (index >= hisRecordList.size())
            return null;
        
        return hisRecordList.get(index);
    }
    
    /**
     * When the count has reached HISRECORD_MAX_COUNT, the oldest entry is dropped before adding:
     * with 10 records, removeHead leaves 9 and the add brings it back to 10.
     */
    public boolean append(HisRecordObject hisRecord) {
        if (getHisRecordCount() >= GlobalConstants.HISRECORD_MAX_COUNT)
            removeHead();
        return hisRecordList.add(hisRecord);
    }
    
    /**
     * Returns true whether or not there was an entry to remove.
     */
    public boolean removeHead() {
        if (getHisRecordCount() > 0)
            hisRecordList.remove(0);
        return true;
    }
    
    public void removeAll() {
        hisRecordList.clear();
    }
    
    public boolean submit() {
        return setHisRecordListToXmlFile(GlobalConstants.XMLFILE_HEATWATER_HISTORYRECORD, hisRecordList);
    }
    
    public boolean getHisRecordListFromXmlFile(String xmlFileName, List<HisRecordObject> hisrecord_list) {
        boolean result = false;
        
        if (hisrecord_list == null || xmlFileName == null)
            return result;
        
        FileInputStream fis;
        try {
            fis = mContext.openFileInput(xmlFileName);
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        List<HisRecordObject> tmpHisRecordList;
        try {
            tmpHisRecordList = hisRecordParser.parse(fis);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return result;
        }
        // The caller's list is replaced only after parsing succeeds, so a missing file or a parse
        // error returns false and leaves the list as it was; a null parse result empties the list
        // and still returns true.
        hisrecord_list.clear();
        if (tmpHisRecordList != null) {
            for (int i = 0; i < tmpHisRecordList.size(); i++) {
                hisrecord_list.add(tmpHisRecordList.get(i));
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
    
    public boolean setHisRecordListToXmlFile(String xmlFileName, List<HisRecordObject> hisrecord_list) {
        boolean result = false;
        
        if (xmlFileName == null || hisrecord_list == null)
            return result;
        
        // Serializes before opening the file, so a serialization failure returns false without
        // touching the saved data; opening with MODE_PRIVATE replaces any earlier contents.
        String xmlContent;
        try {
            xmlContent = hisRecordParser.serialize(hisrecord_list);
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
