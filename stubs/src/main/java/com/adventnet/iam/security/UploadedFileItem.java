// Stand-in for the uploaded-file item of the security framework that parses multipart requests
// (not served by any registry): one uploaded file of a request, saved to a file on disk, with the
// name of the form field it came from. A multipart request carries a list of them in the request
// attribute MULTIPART_FORM_REQUEST.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final String fieldName;
    private final File uploadedFile;

    public UploadedFileItem(String fieldName, File uploadedFile) {
        this.fieldName = fieldName;
        this.uploadedFile = uploadedFile;
    }

    public String getFieldName() {
        return fieldName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }
}
