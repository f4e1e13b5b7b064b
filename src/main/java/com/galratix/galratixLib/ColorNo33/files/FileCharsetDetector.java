/*
 * Guesses a file's character encoding with the universalchardet UniversalDetector. It feeds the
 * file in 4096-byte chunks until end of file or until the detector has decided. The result is
 * printed and returned, and is null when no encoding could be determined.
 */
package com.galratix.galratixLib.ColorNo33.files;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * ファイルの文字コードを読み取り
 * 別途ライブラリの追加が必要
 * * */
public class FileCharsetDetector {
    private String filePath = "";

    public FileCharsetDetector(String _file){
        this.filePath = _file;
    }

    public String detectCharset() throws IOException {
        String charset = null;
        byte[] buf = new byte[4096];
        // (1)ファイルを開く
        FileInputStream fis = new FileInputStream(filePath);

        // (2)文字コードを自動判別する
        org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
        int nread;
        // Reading stops at end of file or as soon as detector.isDone() reports true.
        while( (nread = fis.read(buf)) > 0 && !detector.isDone()) {
            detector.handleData(buf, 0, nread);
        }
        // (3)ファイルを閉じる
        fis.close();

        // (4)結果を表示する
        detector.dataEnd();
        // dataEnd must run before this call, so the detector settles on a result from the data it
        // has seen.
        charset = detector.getDetectedCharset();
        if (charset != null) {
            System.out.println("文字コード = " + charset);
        } else {
            System.out.println("文字コードを判定できませんでした");
        }
        // reset clears the detector's state after the result has been read.
        detector.reset();

        return charset;
    }

}
