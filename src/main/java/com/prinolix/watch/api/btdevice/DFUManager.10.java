package com.prinolix.watch.api.btdevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDErrorObject;
import com.prinolix.watch.api.ServiceModel;
import com.prinolix.watch.api.bt_service.BluetoothService;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import no.nordicsemi.android.dfu.manifest.FileInfo;

public class DFUManager {

    private static String TAG = DFUManager.class.getSimpleName();
    private FileInfo epromInfo;
    private BluetoothService mBluetoothService;
    private ServiceModel mServiceModel = null;
    private InputStream inputStream = null;
    private FileOutputStream outputStream = null;
    private Context mContext;
    private DFUTrack mDfuTrack;

    private class DownloadBinTask extends AsyncTask<String, Void, String> {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        private static final String ASYNC_TASK_SUCESSFULL = "1";
        private static final String ASYNC_TASK_FAIL = "2";
        @Override
        protected String doInBackground(String... urls) {
            Log.d(TAG, "DownloadBinTask doInBackground");
            String result = null;
            try {
                Log.d(TAG, "Download bin file");
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();

                inputStream  = urlConnection.getInputStream();
                outputStream = mContext.openFileOutput("oad_temp_bin_file", Context.MODE_PRIVATE);
                byte[] buffer = new byte[4 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                result = ASYNC_TASK_SUCESSFULL;
            } catch (Exception e) {
                result = ASYNC_TASK_FAIL;
                e.printStackTrace();
            }finally {
                Log.d(TAG, "DownloadBinTask finally");
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "DownloadBinTask onPostExecute");
            stopInternetConnTimer();
            // Results are ignored while a Nordic device is already connected
            if(!mBluetoothService.isNordicDeviceConnected())
            {
                if((ASYNC_TASK_FAIL).equals(result))
                {
                    Log.d(TAG, "ASYNC_TASK_FAIL");
                    OADTrack.getInstance().setDownloadStatus(false);
                    handleServerAccessError();
                }else{
                    updateFromDownloadStatus();
                }
            }

        }
    }

    private static class DFUTrack {

        // UpdateManager Class to keep track of update information for each component
        class UpdateManager implements UpdateInformation {
            boolean isUpdateAvailable = false;
            String version = null;
            boolean isSoftAvailableInProduct = false;
            //Update Status flag
            boolean downloadStatus = false;
            boolean isUpdateHasMeetError=false;
            boolean isZipExtracted=false;
            String binName = null;
            String datName = null;
            String softWareName = null;
            int softwarePriority = 0;
            boolean shouldSendResetCommandAfterUpdate = false;
            int fileType = 0;
            String fileMIMEType = null;

            String softwareDownloadPath = null;

            boolean isUpdateProgressing = false;
            boolean isUpdateCompleted = false;

            boolean isValidVersionFormat = false;

            public boolean isIsUpdateAvailable() {
                return isUpdateAvailable;
            }

            public void setIsUpdateAvailable(boolean updateAvailbale) {
                this.isUpdateAvailable = updateAvailbale;
            }

            public String getVersion() {
                return version;
            }

            public void setVersion(String version) {
                this.version = version;
            }
            public boolean getDownloadStatus()
            {
                return downloadStatus;
            }
            public void setDownloadStatus(boolean downloadStatus) {
                this.downloadStatus = downloadStatus;
            }
            @Override
            public boolean getIsUpdateHasMeetError() {
                return isUpdateHasMeetError;
            }

            @Override
            public void setIsUpdateHasMeetError(boolean isUpdateHasMeetError) {
                this.isUpdateHasMeetError = isUpdateHasMeetError;
            }
            @Override
            public boolean isIsZipExtracted() {
                return isZipExtracted;
            }

            public void setIsZipExtracted(boolean isZipExtracted) {
                this.isZipExtracted = isZipExtracted;
            }
            @Override
            public String getFileName() {
                return null;
            }

            @Override
            public String getBinFileName() {
                return binName;
            }

            @Override
            public void setBinFileName(String binFileName) {
                this.binName = binFileName;
            }

            @Override
            public String getDatFileName() {
                return datName;
            }

            public void setDatFileName(String datFileName) {
                this.datName = datFileName;
            }

            @Override
            public String getSoftwareName() {
                return softWareName;
            }

            @Override
            public void setSoftwareName(String softwareUpdateName) {
                softWareName = softwareUpdateName;
            }

            @Override
            public int getSoftwareUpdatePriority() {
                return softwarePriority;
            }

            public void setSoftwareVersionPriority(int priority) {
                this.softwarePriority = priority;
            }

            @Override
            public boolean getShouldSendResetCommandAfterCompletion() {
                return shouldSendResetCommandAfterUpdate;
            }

            @Override
            public void setShouldSendResetCommandAfterCompletion(
                    boolean shouldSendResetCommandAfterCompletion) {
                shouldSendResetCommandAfterUpdate = shouldSendResetCommandAfterCompletion;
            }

            @Override
            public int getLanguageCode(String versionFormatString){
                return 0;
            }
            @Override
            public int getConfigurationNumber(String versionFormatString) {
                return 0;
            }
            @Override
            public void setFileType(int fileType) {
                this.fileType = fileType;
            }
            @Override
            public int getFileType() {
                return fileType;
            }
            @Override
            public void setFileMIMEType(String fileMIMEType){
                this.fileMIMEType = fileMIMEType;
            }
            @Override
            public String getFileMIMEType() {
                return fileMIMEType;
            }
            @Override
            public void setSoftwareDownloadPath(String softwareDownloadpath) {
                this.softwareDownloadPath = softwareDownloadpath;
            }

            @Override
            public String getSoftwareDownloadPath() {
                return softwareDownloadPath;
            }
            @Override
            public void resetSoftware() {

            }

            @Override
            public boolean getIsUpdateCompleted() {
                return isUpdateCompleted;
            }

            @Override
            public void setIsUpdateCompleted(boolean isUpdateCompleted) {
                this.isUpdateCompleted = isUpdateCompleted;
            }

            @Override
            public boolean getIsUpdateProgressing() {
                return isUpdateProgressing;
            }

            @Override
            public void setIsUpdateProgressing(boolean isUpdateProgressing) {
                this.isUpdateProgressing = isUpdateProgressing;
            }

            @Override
            public boolean isValidVersionFormat(String versionFormatString) {
                return isValidVersionFormat;
            }

            @Override
            public int getMajorNumber(String versionFormatString) {
                return 0;
            }

            @Override
            public Long getMajorNumberForSD(String versionFormatString) {
                return 0l;
            }

            @Override
            public int getMinorNumber(String versionFormatString) {
                return 0;
            }
            @Override
            public void setSoftAvailableInProduct(boolean isSoftAvailableInProduct) {
                this.isSoftAvailableInProduct = isSoftAvailableInProduct;
            }
            @Override
            public boolean isSoftAvailableInProduct() {
                return isSoftAvailableInProduct;
            }
        }

        interface UpdateInformation {

            public boolean isIsUpdateAvailable();

            public void setIsUpdateAvailable(boolean updateAvailbale);

            public String getVersion();

            public void setVersion(String version);

            public boolean getDownloadStatus();

            public void setDownloadStatus(boolean downloadStatus);

            public boolean getIsUpdateHasMeetError();

            public void setIsUpdateHasMeetError(boolean isUpdateHasMeetError);

            public void setIsZipExtracted(boolean isZipExtracted) ;

            public boolean isIsZipExtracted() ;

            public String getFileName();

            public String getBinFileName();

            public void setBinFileName(String binFileName);

            public String getDatFileName();

            public void setDatFileName(String datFileName);

            public String getSoftwareName();

            public void setSoftwareName(String softwareUpdateName);

            public int getSoftwareUpdatePriority();

            public void setSoftwareVersionPriority(int softwareUpdatePriority);

            public boolean getShouldSendResetCommandAfterCompletion();

            public void setShouldSendResetCommandAfterCompletion(
                    boolean shouldSendResetCommandAfterCompletion);

            public int getLanguageCode(String versionFormatString);
            public int getConfigurationNumber(String versionFormatString);
            public void setFileType(int fileType);
            public int getFileType();
            public void setFileMIMEType(String fileMIMEType);
            public String getFileMIMEType();
            public String getSoftwareDownloadPath();
            public void setSoftwareDownloadPath(String softwareDownloadPath);
            public void resetSoftware();
            public boolean getIsUpdateCompleted();
            public boolean getIsUpdateProgressing();
            public void setIsUpdateProgressing(boolean isUpdateProgressing);
            public void setIsUpdateCompleted(boolean isUpdateCompleted);
            public boolean isValidVersionFormat(String versionFormatString);
            public int getMajorNumber(String versionFormatString);
            public Long getMajorNumberForSD(String versionFormatString);
            public int getMinorNumber(String versionFormatString);
            public void setSoftAvailableInProduct(boolean isSoftAvailableInProduct);
            public boolean isSoftAvailableInProduct() ;
        }

    }
    private class DFUUpdateXML{
        private String value;

        private String bootloader;
        private String application;
        private String softdevice;
        private String epromFlash;
        private String eeprom;

        private List<EPROMInfo> epromInfo;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }



        public String getBootloader() {
            return bootloader;
        }

        public void setBootloader(String bootloader) {
            this.bootloader = bootloader;
        }

        public String getApplication() {
            return application;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        public String getSoftdevice() {
            return softdevice;
        }

        public void setSoftdevice(String softdevice) {
            this.softdevice = softdevice;
        }

        public String getEpromFlash() {
            return epromFlash;
        }

        public void setEpromFlash(String epromFlash) {
            this.epromFlash = epromFlash;
        }

        public List<EPROMInfo> getEpromInfo() {
            return epromInfo;
        }

        public void setEpromInfo(List<EPROMInfo> epromInfo) {
            this.epromInfo = epromInfo;
        }

        public String getEeprom() {
            return eeprom;
        }

        public void setEeprom(String eeprom) {
            this.eeprom = eeprom;
        }

        @Override
        public String toString() {
            return "DFUUpdateXML{" +
                    "value='" + value + '\'' +
                    ", epromInfo=" + epromInfo +
                    ", eeprom='" + eeprom + '\'' +
                    ", epromFlash='" + epromFlash + '\'' +
                    ", bootloader='" + bootloader + '\'' +
                    ", application='" + application + '\'' +
                    ", softdevice='" + softdevice + '\'' +
                    '}';
        }
    }
    private class EPROMInfo{
        public String getLanguageCode() {
            return languageCode;
        }

        public EPROMInfo(String languageCode, String epromVersion) {
            this.languageCode = languageCode;
            this.epromVersion = epromVersion;
        }

        public EPROMInfo() {

        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }

        public String getEpromVersion() {
            return epromVersion;
        }

        public void setEpromVersion(String epromVersion) {
            this.epromVersion = epromVersion;
        }

        private String languageCode;
        private String epromVersion;

    }
    private class DownloadZipTaskForNordic extends AsyncTask<List<DFUTrack.UpdateManager>, Void, List<DFUTrack.UpdateManager>> {

        @Override
        protected List<DFUTrack.UpdateManager> doInBackground(List<DFUTrack.UpdateManager>... updatemanagers) {
            Log.d(TAG, "DownloadZipTaskForNordic doInBackground");
            List<DFUTrack.UpdateManager> softwareList = updatemanagers[0];
            try {
                if(softwareList == null) return null;
                Iterator<DFUTrack.UpdateManager> iterator = softwareList.iterator();
                while(iterator.hasNext()) {
                    DFUTrack.UpdateManager currentSoftware = iterator.next();
                    if(currentSoftware.isIsUpdateAvailable() && !currentSoftware.getDownloadStatus()) {
                        Log.d(TAG, "Update available for software: " + currentSoftware.getSoftwareName());
                        URL url = new URL(currentSoftware.getSoftwareDownloadPath());
                        String tempZIPName = currentSoftware.getFileName();
                        Log.d(TAG, "TempFileName: " + tempZIPName);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();
                        inputStream = urlConnection.getInputStream();
                        outputStream = mContext.openFileOutput(tempZIPName, mContext.MODE_PRIVATE);
                        if(inputStream == null || outputStream == null)
                            return null;
                        byte[] buffer = new byte[4 * 1024];
                        int read;
                        while (inputStream != null && outputStream != null && ((read = inputStream.read(buffer)) != -1)) {
                            try {
                                outputStream.write(buffer, 0, read);
                            } catch (Exception e) {
                                return null;
                            }
                        }
                        currentSoftware.setDownloadStatus(true);
                        if(isValidDeviceInfo()) {
                            if(currentSoftware.getSoftwareName().equals("bootloader")) {
                                mDfuTrack.setTempIsBootloaderUpdateFinished(false);
                            }
                            else
                            if(currentSoftware.getSoftwareName().equals("softdevice")) {
                            }
                            else
                            if(currentSoftware.getSoftwareName().equals("application")) {
                                mDfuTrack.setTempIsApplicationUpdateFinishesd(false);
                            }
                            else
                            if(currentSoftware.getSoftwareName().equals("eeprom")) {
                                mDfuTrack.setTempIsEpromUpdateFinished(false);
                            }
                            else
                            if(currentSoftware.getSoftwareName().equals("eepromflash")) {
                                mDfuTrack.setTempIsFlashFontUpdateFinished(false);
                            }
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Log.d(TAG, "Update not available in DownloadTask :" + currentSoftware.getSoftwareName() );
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                Log.d(TAG, "DownloadZipTaskFor Nordic finally");
            }

            return softwareList;
        }

        @Override
        protected void onPostExecute(List<DFUTrack.UpdateManager> result) {
            Log.d(TAG, "DownloadBinTask onPostExecute");
            stopInternetConnTimer();
            stopDFUInternetTimer();
            if(result == null) {
                Log.d(TAG, "Failed to download software.");
                if(!isNetworkConnected())
                {
                    if(mBluetoothService.isWatchInOADMode()) {
                        mServiceModel.onErrorTriggered(new CDErrorObject(CDEnums.CDError_v2.OAD_REQUIRED_NO_NETWORK, null));
                    }
                } else {
                    Log.d(TAG, "Not a netwotk issue. Some other errors.");

                }
            }
            else {
                updateSoftwareUpdateStatusForNordic(result);

            }

        }
    }

}
