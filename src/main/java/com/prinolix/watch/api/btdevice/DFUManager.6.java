package com.prinolix.watch.api.btdevice;

import android.content.Context;
import android.util.Log;
import com.prinolix.watch.api.domain.DeviceInfo;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import no.nordicsemi.android.dfu.manifest.FileInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DFUManager {

    private static String TAG = DFUManager.class.getSimpleName();
    private WatchMode mWatchMode = WatchMode.NORMAL_MODE;
    private String mPnpId = null;
    private Context mContext;
    private String mXMLFirmware = null;
    private DFUTrack mDfuTrack;
    private FileInfo applicationInfo;
    private FileInfo epromInfo;
    DFUUpdateXML dfuInfo;

    private class EPROMInfo{
        private String languageCode;
        private String epromVersion;
        public EPROMInfo(String languageCode,String epromVersion)
        {
            this.languageCode=languageCode;
            this.epromVersion=epromVersion;
        }
        public EPROMInfo()
        {

        }


        public void setLanguageCode(String languageCode){
            this.languageCode=languageCode;
        }
        public String getLanguageCode()
        {
            return this.languageCode;
        }
        public void setEpromVersion(String epromVersion){
            this.epromVersion=epromVersion;
        }
        public String getEpromVersion()
        {
            return this.epromVersion;
        }
    }

    private enum WatchMode {
        OAD_MODE,
        NORMAL_MODE;
    }

    /**
     * Check if an EPROM update is available for the EPROM language or the phone language
     */
    private boolean checkEpromVersionForUpdate(String epromFlashVersion){
        Log.d(TAG,"checkEpromVersionForUpdate()");
        boolean isUpdateAvail=false;

        int languageCode=mDfuTrack.getEpromUpdateInfo().getLanguageCode(epromFlashVersion);//this is the current eprom language
        if(detectCurrentLanguageCode()!=-1 && detectCurrentLanguageCode()==languageCode) {
            if (dfuInfo == null) {
                return isUpdateAvail;
            }
            for (EPROMInfo item : dfuInfo.getEpromInfo()) {
                if (Integer.parseInt(item.getLanguageCode()) == languageCode) {
                    Log.d(TAG,"Estrap language found....");
                    int majorXMLNo = mDfuTrack.getEpromUpdateInfo().getMajorNumber(item.getEpromVersion());
                    int minorXMLNo = mDfuTrack.getEpromUpdateInfo().getMinorNumber(item.getEpromVersion());
                    int majorDISno = mDfuTrack.getEpromUpdateInfo().getMajorNumber(epromFlashVersion);
                    int minorDISno = mDfuTrack.getEpromUpdateInfo().getMinorNumber(epromFlashVersion);
                    Log.d(TAG,"MajorXMLNo->"+majorXMLNo);
                    Log.d(TAG,"MinorXMLNo->"+minorXMLNo);
                    Log.d(TAG,"majorDISno->"+majorDISno);
                    Log.d(TAG,"minorDISno->"+minorDISno);
                    if (majorXMLNo > majorDISno || (majorXMLNo == majorDISno && minorXMLNo > minorDISno)) {
                        Log.d(TAG,"Eprom update is available.");
                        mDfuTrack.getEpromUpdateInfo().setVersion(item.getEpromVersion());
                        isUpdateAvail=true;
                        setEpromUpdateAvailable(mPnpId);
                        setApplicationUpdateAvailable(mPnpId);
                    }
                }
            }
        }
        else if(detectCurrentLanguageCode()!=-1){
            Log.d(TAG,"Phone language and E-Stap language mismatch");
            //If no match found for eprom in default language, show the update for available eprom file for current language

            if (dfuInfo == null) {
                return isUpdateAvail;
            }
            for (EPROMInfo item : dfuInfo.getEpromInfo()) {
                Log.d(TAG,"Current language: "+detectCurrentLanguageCode());
                Log.d(TAG,"EPROM language: "+Integer.parseInt(item.getLanguageCode()));
                if (Integer.parseInt(item.getLanguageCode()) == detectCurrentLanguageCode()) {
                    Log.d(TAG,"Found language.");
                    mDfuTrack.getEpromUpdateInfo().setVersion(item.getEpromVersion());
                    isUpdateAvail=true;
                    setEpromUpdateAvailable(mPnpId);
                    setApplicationUpdateAvailable(mPnpId);
                }
            }
        }

        return isUpdateAvail;
    }



    private void setEpromUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getEpromUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Eprom update found");
            mDfuTrack.getEpromUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getEpromUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Eprom download path: http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getEpromUpdateInfo().setSoftwareDownloadPath("http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getEpromUpdateInfo().getFileName() + ".zip");
        }
    }
    private void setFlashFontUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getFlashFontUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Flash Font update found");
            mDfuTrack.getFlashFontUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getFlashFontUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Flash Font download path: http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getFlashFontUpdateInfo().setSoftwareDownloadPath("http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getFlashFontUpdateInfo().getFileName() + ".zip");
        }
    }

    private void setApplicationUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getAppUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Application update found");
            mDfuTrack.getAppUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getAppUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Application download path: http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getAppUpdateInfo().setSoftwareDownloadPath("http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getAppUpdateInfo().getFileName() + ".zip");

        }
    }

    private void setBootloaderUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getBootloaderUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Bootloader update found");
            mDfuTrack.getBootloaderUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getBootloaderUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Bootloader download path: http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getBootloaderUpdateInfo().setSoftwareDownloadPath("http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getBootloaderUpdateInfo().getFileName() + ".zip");

        }
    }

    private void setSoftDeviceUpdateAvailable(String pnpId) {
        String path="0x"+pnpId;
        if(mDfuTrack.getSoftDeviceUpdateInfo().isSoftAvailableInProduct()) {
            Log.d(TAG,"Softdevice update found");
            mDfuTrack.getSoftDeviceUpdateInfo().setIsUpdateAvailable(true);
            mDfuTrack.getSoftDeviceUpdateInfo().setDownloadStatus(false);
            Log.d(TAG,"Softdevice download path: http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getSoftDeviceUpdateInfo().getFileName() + ".zip");
            mDfuTrack.getSoftDeviceUpdateInfo().setSoftwareDownloadPath("http://www.watch-firmware.example/firmware/" + path + "/" + mDfuTrack.getSoftDeviceUpdateInfo().getFileName() + ".zip");

        }
    }

    private void deleteNordicExtractedFiles() {
        Log.d(TAG,"deleteNordicExtractedFiles()");
        if (applicationInfo != null) {
            mContext.deleteFile(applicationInfo.getBinFileName());
            mContext.deleteFile(applicationInfo.getDatFileName());
        }
        if (epromInfo != null) {
            mContext.deleteFile(epromInfo.getBinFileName());
            mContext.deleteFile(epromInfo.getDatFileName());
        }
    }

    /**
     * Parse Nordic XML file
     */
    private boolean parseNordicXML(InputStream stream) {
        Log.d(TAG,"parseNordicXML()");
        boolean isPnpMatches=false;
        List<DFUUpdateXML> listDfuUpdateXML = readDFUUpdateXML(stream);
        for (DFUUpdateXML result : listDfuUpdateXML) {
            Log.d(TAG,"PNP ID for dfuTrack : "+mDfuTrack.getPnpId());
            Log.d(TAG,"XML READ PNP: "+result.getValue());
            if (result.getValue()!=null && result.getValue().equals("0x" + mDfuTrack.getPnpId())) {
                isPnpMatches = true;
                dfuInfo = result;
                if (result.getApplication() != null) {
                    mDfuTrack.getAppUpdateInfo().setVersion(result.getApplication());
                    mDfuTrack.getAppUpdateInfo().setSoftAvailableInProduct(true);
                }


                if (result.getEpromFlash() != null) {
                    mDfuTrack.getFlashFontUpdateInfo().setVersion(result.getEpromFlash());
                    mDfuTrack.getFlashFontUpdateInfo().setSoftAvailableInProduct(true);
                }

                if (result.getEpromInfo() != null) {
                    if (result.getEpromInfo().size() > 0) {
                        mDfuTrack.getEpromUpdateInfo().setSoftAvailableInProduct(true);
                    }
                }
                if (result.getBootloader() != null) {
                    mDfuTrack.getBootloaderUpdateInfo().setVersion(result.getBootloader());
                    mDfuTrack.getBootloaderUpdateInfo().setSoftAvailableInProduct(true);
                }
                if (result.getSoftdevice() != null) {
                    mDfuTrack.getSoftDeviceUpdateInfo().setVersion(result.getSoftdevice());
                    mDfuTrack.getSoftDeviceUpdateInfo().setSoftAvailableInProduct(true);

                }
            }

        }

        if (!isPnpMatches) {
            Log.d(TAG, "pnp id doesn't match with device pnpid");
            return false;
        }
        return true;
    }
    /**
     * Parse Nordic XML file
     */
    private List<DFUUpdateXML> readDFUUpdateXML(InputStream stream){
        Log.d(TAG,"readDFUUpdateXML()");
        List<DFUUpdateXML> listDfuUpdateXML=new ArrayList<DFUUpdateXML>();
        DFUUpdateXML dfuUpdateXML=new DFUUpdateXML();
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        String pnpId = null;
        EPROMInfo tmpEprominfo;
        try {
            factory = XmlPullParserFactory.newInstance();

            xpp = factory.newPullParser();

            xpp.setInput(stream, null);

            int eventType = xpp.getEventType();
            mDfuTrack.getAppUpdateInfo().setVersion(null);
            mDfuTrack.getEpromUpdateInfo().setVersion(null);
            mDfuTrack.getBootloaderUpdateInfo().setVersion(null);
            mDfuTrack.getSoftDeviceUpdateInfo().setVersion(null);
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (xpp.getName()!=null) {
                    Log.d(TAG, "[XMLPARSE]Name: " + xpp.getName());
                    if (xpp.getName().equals("dict")) {
                        Log.d(TAG, "DICTionary found");

                        if(eventType==XmlPullParser.TEXT){
                            Log.d(TAG, "DICTionary event type found");
                        }else {
                            Log.d(TAG, "DICTionary event type : " + eventType);
                        }

                    }
                    if (xpp.getText() != null) {
                        Log.d(TAG, "[XMLPARSE]Text: " + xpp.getText());

                    }
                }
                Log.d(TAG, "[XMLPARSE]eventType: " + eventType);
                Log.d(TAG, "[XMLPARSE]Depth: " + xpp.getDepth());
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("dict")) {
                    Log.d(TAG, "Dict found...");
                    if(pnpId!=null){
                        dfuUpdateXML.setValue(pnpId);
                    }

                } else if (eventType == XmlPullParser.END_TAG && xpp.getName()!=null && xpp.getName().equals("dict")) {
                    Log.d(TAG, "DICT END FOUND...");

                    if(dfuUpdateXML!=null && pnpId!=null){
                        listDfuUpdateXML.add(dfuUpdateXML);
                        Log.d(TAG, "DFU Update XML : "+dfuUpdateXML.toString());
                    }
                    pnpId=null;
                    dfuUpdateXML=new DFUUpdateXML();
                }  else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                    xpp.next();
                    String key = xpp.getText();
                    if(key.contains("0x")) {
                        Log.d(TAG,"Key : "+key);
                        pnpId=key;
                    }
                    eventType = xpp.next();

                    if (key.equals("pnpId")){


                        while (eventType != XmlPullParser.END_DOCUMENT){
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                Log.d(TAG,"PnPid: "+xpp.getText());
                                dfuUpdateXML.setValue(xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }
                    }else if(key.equals("application")){
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                dfuUpdateXML.setApplication(xpp.getText());
                                Log.d(TAG,"application : "+xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }
                    }else if(key.equals("eeprom")) {

                        // Skip ahead to the start of the nested eeprom dict
                        while (xpp.getName() == null || (eventType != XmlPullParser.START_TAG && !xpp.getName().equals("dict"))){
                            if(xpp.getName()!=null) {
                                Log.d(TAG," 1 eventType : " + eventType+" Name: "+xpp.getName());
                            }
                            eventType = xpp.next();
                            if(xpp.getName()!=null){
                                Log.d(TAG," 2 eventType : " + eventType+" Name: "+xpp.getName());
                            }

                        }

                        while (eventType != XmlPullParser.END_TAG || !xpp.getName().equals("dict")) {
                            Log.d(TAG, "eprom should be available now");
                            List<EPROMInfo> epromInfoList=new ArrayList<EPROMInfo>();
                            tmpEprominfo=new EPROMInfo();

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")){
                                    eventType = xpp.next();
                                    String Language =  xpp.getText();

                                    if (Language.equals("1") || Language.equals("2") || Language.equals("3")|| Language.equals("4")) {
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {
                                                xpp.next();
                                                tmpEprominfo=new EPROMInfo();
                                                tmpEprominfo.setEpromVersion(xpp.getText());
                                                tmpEprominfo.setLanguageCode(Language);
                                                epromInfoList.add(tmpEprominfo);
                                                dfuUpdateXML.setEpromInfo(epromInfoList);

                                                break;
                                            }
                                            else
                                                eventType = xpp.next();
                                        }
                                    }
                                }else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("dict")){
                                    Log.d(TAG,"Eeprom parsing ends, exiting");
                                    break;
                                }
                                eventType = xpp.next();
                            }
                            if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("dict")){
                                Log.d(TAG,"Eeprom parsing ends, exiting");
                                break;
                            }
                            eventType = xpp.next();
                        }
                    } else if(key.equals("eepromflash")) {
                        while (eventType != XmlPullParser.END_DOCUMENT){
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                dfuUpdateXML.setEpromFlash(xpp.getText());
                                Log.d(TAG,"eepromflash: "+xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }
                    } else if(key.equals("bootloader")){
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                dfuUpdateXML.setBootloader(xpp.getText());
                                Log.d(TAG,"bootloader : "+xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }
                    }else if(key.equals("softdevice")) {
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")){
                                xpp.next();
                                dfuUpdateXML.setSoftdevice(xpp.getText());
                                Log.d(TAG,"softdevice : "+xpp.getText());
                                break;
                            }else
                                eventType = xpp.next();
                        }

                    }else {
                        Log.d(TAG, "invalid entry inside key tag found");
                    }
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            Log.d(TAG, "XmlPullParserException",e);

        } catch (IOException io) {
            Log.d(TAG, "IOException",io);

        }catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"DFU_UpdateXML size: "+listDfuUpdateXML.size());
        return listDfuUpdateXML;
    }
    /**
     * Parse the SB XML and find the latest firmware for the specific SB.
     *
     * @param stream The input stream from the XML.
     */
    private void parseXML(InputStream stream) {
        Log.d(TAG,"parseXML()");
        XmlPullParserFactory factory;
        XmlPullParser xpp;

        try {
            factory = XmlPullParserFactory.newInstance();

            xpp = factory.newPullParser();

            xpp.setInput(stream, null);

            int eventType = xpp.getEventType();
            mXMLFirmware = null;

            while (mXMLFirmware == null && eventType != XmlPullParser.END_DOCUMENT) {
                //Start tag
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("key")) {
                    xpp.next();
                    String key = xpp.getText();

                    eventType = xpp.next();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("string")) {

                            xpp.next();

                            if (key.equals("0x" + mPnpId)) {
                                mXMLFirmware = xpp.getText();
                                Log.d(TAG,"mXMLFirmware : "+mXMLFirmware);
                            }
                            break;
                        } else
                            eventType = xpp.next();
                    }
                }
                eventType = xpp.next();
            }
            if (mXMLFirmware == null) {
                Log.e(TAG, String.format("From XML file: For PNP ID: %s the SW is: null", mPnpId));
            } else {
                Log.d(TAG, String.format("From XML file: For PNP ID: %s the SW is: %s", mPnpId, mXMLFirmware));
            }


        } catch (XmlPullParserException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if it is necessary to download a new bin file for the SmartBracelet firmware.
     *
     * @param newFirmware The available new firmware.
     */
    private void checkDownloadbin(int newFirmware) {
        Log.d(TAG,"checkDownloadbin(), firmware : "+newFirmware);
        DeviceInfo mDeviceInfo = DeviceInfo.getInstance();
        String path;

        if (mWatchMode == WatchMode.OAD_MODE) {
            Log.d(TAG,"Watch in OAD mode");
            path = mPnpId;

            downloadBinary("http://www.watch-firmware.example/firmware/" + path + "/" + mXMLFirmware + ".bin");
        } else if (newFirmware > mDeviceInfo.getSoftwareRevisionSubminor()) {
            // Download file if available SW version is newer than watch version
            Log.d(TAG, String.format("Watch version: %s, available version: %s -> download bin",
                    mDeviceInfo.getSoftwareRevision(), mXMLFirmware));
            path = mPnpId;
            downloadBinary("http://www.watch-firmware.example/firmware/" + path + "/" + mXMLFirmware + ".bin");
        } else {
            Log.d(TAG, String.format("Watch version: %s, available version: %s -> do not download bin",
                    mDeviceInfo.getSoftwareRevision(), mXMLFirmware));
        }
    }

    /**
     * Download Zip
     */
    private void downloadZipForNordic() {
        Log.d(TAG,"downloadZipForNordic()");
        if (!isNetworkConnected()) {
            Log.d(TAG,"No network connection");
            handleNordicServerAccessError();
        } else {
            startInternetConnTimer();
            DownloadZipTaskForNordic downloadTask = new DownloadZipTaskForNordic();
            downloadTask.execute(mDfuTrack.getSoftwareLists());
        }
    }

    private boolean isUpdateFoundInSoftwares(List<DFUTrack.UpdateManager> softwareLists) {
        boolean isUpdateFound=false;
        for(DFUTrack.UpdateManager item :softwareLists){
            if(item.isIsUpdateAvailable()){
                isUpdateFound=true;
            }
        }
        return isUpdateFound;
    }
}
