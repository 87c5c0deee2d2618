/*
 * Returns a new uploader logic, each with its own cancel flag.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

public class KiiCloudUploaderLogicFactory implements UploaderLogicFactory<KiiCloudUploaderLogic> {
    @Override
    public KiiCloudUploaderLogic newLogic() {
        return  new KiiCloudUploaderLogic();
    }
}
