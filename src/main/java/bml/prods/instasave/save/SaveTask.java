/*
 * Pairs a remote URL with the local file it is downloaded into; being Serializable lets a list of
 * tasks travel in an intent extra to SaveService.
 */
package bml.prods.instasave.save;

import java.io.File;
import java.io.Serializable;

public class SaveTask implements Serializable{
    private File localFile;
    private String remoteUrl;

    public SaveTask(File localFile, String remoteUrl) {
        this.localFile = localFile;
        this.remoteUrl = remoteUrl;
    }

    public File getLocalFile() {
        return localFile;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof SaveTask){
            SaveTask t = (SaveTask) o;
            // Two tasks are equal only when both file and URL match; the list lookups in
            // SaveServiceHelper rely on this.
            return t.getLocalFile().equals(localFile) && t.getRemoteUrl().equals(remoteUrl);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Sums both hashes, so tasks equal by file and URL always hash alike.
        return localFile.hashCode()+remoteUrl.hashCode();
    }
}
