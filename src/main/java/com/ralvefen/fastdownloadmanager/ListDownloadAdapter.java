package com.ralvefen.fastdownloadmanager;

/**
 * Main declares a field of this type and calls nothing on it: the rows are built by Main itself.
 */
public class ListDownloadAdapter {
}
