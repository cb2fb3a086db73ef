package com.garlemex.servlets.content.model;

import com.garlemex.servlets.upload.model.Upload;

import java.io.Serializable;

/** This class is an upload in the context of a Page.
 * 
 */
public class PageUpload extends Upload implements Serializable {

}
