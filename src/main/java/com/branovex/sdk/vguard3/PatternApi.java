/*
 * Talks to the pattern server in three independent ways. isServerReachable opens and then closes a
 * plain TCP connection to an address and port from VgConstants. getLastPatternInfo sends an HTTPS
 * POST to serverUrl, which is built once per instance, and returns the response body as a UTF-8
 * string. downloadPatternFile sends the same kind of request and streams the body into a file
 * under savePath. Each call opens its own socket or connection and releases it before returning,
 * so no connection state is shared between calls.
 */
package com.branovex.sdk.vguard3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * 최신 패턴 얻는 방법
 * 1. 패턴 정보
 * 2. 패턴 파일 다운로드
 */
class PatternApi {
    /**
     * 로그
     */
    private final String logTag = "[VG3-SDK][PtrnAPI] ";

    /**
     * 서버 URL
     */
    private final String serverUrl = new StringBuilder().append(VgConstants.decodeA()).append(VgConstants.decodeF()).toString();

    /**
     * 서버 접속 가능 여부 확인
     */
    public boolean isServerReachable() {
        // The address and port come from VgConstants separately from serverUrl, and the check
        // sends no data.
        String serverIP = VgConstants.decodeC();
        int serverPort = VgConstants.decodeIntD();
        boolean isConnectable = true;

        InetSocketAddress socketAddress = new InetSocketAddress(serverIP, serverPort);
        Socket socket = null;

        try {
            socket = new Socket();

            // Blocks for at most 2000 ms. Any exception, such as a timeout, an unresolved host or
            // a refused connection, makes the result false.
            socket.connect(socketAddress, 2000);

        } catch( Exception e ) {
            isConnectable = false;
            System.err.println(logTag + "[ConnectCheck] Error Checked : " + e.getMessage());
        } finally {
            // The socket is closed only when the connect succeeded.
            if( socket != null && socket.isConnected() ) {
                try {
                    socket.close();

                } catch (IOException e) {
                    System.err.println(logTag + "[ConnectCheck] Error socket Pos -1 : " + e.getMessage());
                }
            }
        }

        // True only when connect returned without throwing.
        return isConnectable;
    }

    /**
     * 최신 패턴 정보 가져오기
     */
    public String getLastPatternInfo( String licKey, String mID, String uniID, String fileKey ) {
        // Stays null on a non-200 status or any IOException, so callers must treat null as
        // failure.
        String ptrnInfo = null;

        InputStream inputStream = null;
        HttpsURLConnection urlConnection = null;

        try {
            //연결
            URL url = new URL( serverUrl );
            // The cast requires serverUrl to be https. An http URL would throw ClassCastException,
            // which is not an IOException and so leaves this method uncaught.
            urlConnection = (HttpsURLConnection) url.openConnection();

            //연결문제시 타임아웃
            urlConnection.setConnectTimeout(2000);
            // Connect and each read wait at most 2000 ms. A stalled read throws
            // SocketTimeoutException, an IOException, and the method returns null.
            urlConnection.setReadTimeout(2000);

            //헤더정보 셋팅
            //POST, GET방식
            urlConnection.setDoOutput(false);
            urlConnection.setRequestMethod("POST");

            //리다이렉션 구현
            urlConnection.setInstanceFollowRedirects( true );

            //Content-Type
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
            urlConnection.setRequestProperty("Connection", "keep-alive");

            // All four values travel only as request headers, each passed through XCrypt.encrypt
            // with the same second argument 2. No body is written.
            urlConnection.setRequestProperty("KEY", XCrypt.encrypt( licKey, 2 ));
            urlConnection.setRequestProperty("FILE", XCrypt.encrypt( fileKey, 2 ));
            urlConnection.setRequestProperty("MID", XCrypt.encrypt( mID, 2 ));
            urlConnection.setRequestProperty("PKG", XCrypt.encrypt( uniID, 2 ));

            //응답 처리
            int resCd = urlConnection.getResponseCode();
            // getResponseCode sends the request, and only status 200 leads to reading the body.
            if (resCd == HttpsURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int temp;
                // The whole body is buffered before decoding, so a multi-byte UTF-8 character is
                // never split between reads.
                while ((temp = inputStream.read()) != -1) {
                    baos.write(temp);
                }

                baos.flush();
                // For example, the bytes 0x31 0x2E 0x30 decode to "1.0".
                ptrnInfo = baos.toString( StandardCharsets.UTF_8.name() );

                System.out.println(logTag + "Get LastPatternInfo success" );
            } else {
                System.out.println(logTag + "Get LastPatternInfo failed : " + resCd );
            }

        } catch (IOException e) {
            System.err.println(logTag + "Error Pos-1 : " + e.getMessage());

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    System.err.println(logTag + "Error Pos-2 : " + e.getMessage());
                }
            }
            // Runs after the stream is closed and releases the connection even when the status was
            // not 200.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return ptrnInfo;
    }

    /**
     * 패턴 파일 다운로드
     */
    public boolean downloadPatternFile( String savePath, String fileKey, String licKey, String mID, String uniID ) {
        //반환값
        boolean bDownloadPatternFile = false;

        //파일명 검증
        if( fileKey == null || fileKey.isEmpty() ) {
            // Both checks run before any network access. mID and uniID are not checked and go to
            // XCrypt.encrypt as given.
            System.err.println(logTag + "[downloadPatternFile] Download file failed, filename is null");
            return false;
        }

        //라이선스키 null 체크
        if( licKey == null || licKey.isEmpty() ) {
            System.err.println(logTag + "[downloadPatternFile] Download file failed, licKey is null");
            return false;
        }

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File tmpFile = null;
        HttpsURLConnection urlConnection = null;

        try {
            //연결
            URL url = new URL( serverUrl );
            urlConnection = (HttpsURLConnection) url.openConnection();

            //연결문제시 타임아웃
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(2000);

            //헤더정보 셋팅
            //POST, GET방식
            urlConnection.setDoOutput(false);
            // The request is built exactly like getLastPatternInfo's, so fileKey in the FILE
            // header is what picks the file.
            urlConnection.setRequestMethod("POST");

            //리다이렉션 구현
            urlConnection.setInstanceFollowRedirects( true );

            //Content-Type
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
            urlConnection.setRequestProperty("Connection", "keep-alive");

            urlConnection.setRequestProperty("KEY", XCrypt.encrypt( licKey, 2 ));
            urlConnection.setRequestProperty("FILE", XCrypt.encrypt( fileKey, 2 ));
            urlConnection.setRequestProperty("MID", XCrypt.encrypt( mID, 2 ));
            urlConnection.setRequestProperty("PKG", XCrypt.encrypt( uniID, 2 ));

            //응답 처리
            int resCd = urlConnection.getResponseCode();
            if (resCd == HttpsURLConnection.HTTP_OK) {
                // The file is opened only after a 200, so error responses never create or truncate
                // it. The body goes to a temporary file that replaces any existing file with this
                // name only after end of stream. An IOException mid-transfer keeps the existing
                // file and returns false.
                tmpFile = new File(savePath, fileKey + ".tmp");
                // savePath must be an existing, writable directory. Otherwise
                // FileNotFoundException, an IOException, makes the method return false.
                fileOutputStream = new FileOutputStream(tmpFile);
                inputStream = urlConnection.getInputStream();

                int read = -1;
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes and flushes after each chunk.
                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                    fileOutputStream.flush();
                }

                // Closing before the rename puts every byte in the file and releases the handle.
                // The second close in finally has no effect on a closed FileOutputStream.
                fileOutputStream.close();
                File targetFile = new File(savePath, fileKey);
                // If the first rename fails, for instance because the target already exists on
                // some file systems, the old target is deleted and the rename is retried. Between
                // that delete and the second rename, no file with the final name exists.
                bDownloadPatternFile = tmpFile.renameTo(targetFile)
                        || (targetFile.delete() && tmpFile.renameTo(targetFile));
            } else {
                System.out.println(logTag + "[downloadPatternFile] failed : " + resCd);
            }


        } catch (IOException e) {
            System.err.println(logTag + "Error Pos-3 : " + e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    System.err.println(logTag + "Error Pos-4 : " + e.getMessage());
                }
            }
            // After any failure, including a failed rename, the partial .tmp file is deleted.
            if (!bDownloadPatternFile && tmpFile != null) {
                tmpFile.delete();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    System.err.println(logTag + "Error Pos-5 : " + e.getMessage());
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // True only when the body was copied completely and moved to savePath/fileKey.
        return bDownloadPatternFile;
    }
}
