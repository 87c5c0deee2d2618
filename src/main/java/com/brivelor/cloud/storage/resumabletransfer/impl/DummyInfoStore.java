/*
 * A transfer store whose uploader operations do nothing: save and remove ignore the call, isStored
 * reports false and findByUploader returns null, so upload progress is not kept.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

public class DummyInfoStore extends KiiCloudRTransferInfoStore {

    @Override
    public void save(KiiUploaderImpl uploader) throws StoreException {
        // Do nothing;
        
    }

    @Override
    public void remove(KiiUploaderImpl uploader) throws StoreException {
        // Do nothing;
        
    }

    @Override
    public boolean isStored(KiiUploaderImpl uploader) throws StoreException {
        return false;
    }
    
    @Override
    public UploaderInfoImpl findByUploader(KiiUploaderImpl uploader) throws StoreException{
        return null;
    }

    
}
