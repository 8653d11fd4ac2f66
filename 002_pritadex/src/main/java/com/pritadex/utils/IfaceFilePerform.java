package com.pritadex.utils;

import java.io.IOException;

public interface IfaceFilePerform {

    public int filePerform(String path, Object data) throws IOException;
}
