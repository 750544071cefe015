/*
 * Static helpers that copy bundled asset files into app storage, turn audio samples into byte
 * arrays or volume figures, and read small asset texts. Copying runs from copyAssetsData or
 * copyAssetsToExplicitPath through getCopyList, which reads the asset paths listed in
 * ty_copylist.txt, then copyList and copyFileOrDir, which recurses through asset folders and hands
 * each leaf file to copyAsset and copyFile. copyAssetsData skips the copy while the target already
 * has conversation.json and the stored version matches the bundled assets_version. It stores the
 * new version only after every listed path has copied. The target folder name lives in the static
 * targetDataDir, so setTargetDataDir changes where every later getModelPath-based copy goes.
 */
package com.alibaba.ty.conv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 提供和SDK相关的工具函数
 */
public class ConvUtils {

    private static final String TAG = "ConvUtils";

    /**
     * Folder name under the app's files directory that receives copied assets; read by
     * getModelPath and replaced by setTargetDataDir.
     */
    private static String targetDataDir = "conv_my";

    /**
     * 将byte数组转化为int数组
     */
    public static int[] bytesToInts(byte[] data) {
        // Reads the bytes as little-endian 32-bit ints; trailing bytes that do not fill a whole
        // int are dropped, e.g. 10 bytes give 2 ints.
        IntBuffer intBuf =
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                .asIntBuffer();

        int[] ret = new int[intBuf.remaining()];
        intBuf.get(ret);
        return ret;
    }

    /**
     * Clamps the given value between the given minimum float value and
     * maximum float value.
     *
     * @param value the input value
     * @param min   the minimum value
     * @param max   the maximum value
     * @return the clamped value
     */
    public static float clamp(float value, float min, float max) {
        // Equal-to-bound values return that bound; e.g. clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3)
        // gives 0.
        return (value < max) ? ((value > min) ? value : min) : max;
    }


    /**
     * 从assets目录下拷贝文件到指定位置
     *
     * @param activity    Context
     * @param sourcePath  相对assets的文件路径
     * @param destPath 目标文件
     */
    public static boolean copyAsset(Context activity, String sourcePath,
                                    String destPath) {
        // Delegates to the private overload with the application context's AssetManager;
        // sourcePath must name a single file, not a folder.
        return copyAsset(activity.getApplicationContext().getAssets(), sourcePath, destPath);
    }

    /**
     * 从assets目录拷贝数据文件到应用的files目录下
     *
     * @param activity Context
     */
    public static synchronized boolean copyAssetsData(Context activity) {
        // Target is files/<targetDataDir>; mkdirs does nothing if it already exists and its result
        // is not checked.
        String destPath = getModelPath(activity);
        new File(destPath).mkdirs(); // 创建目标目录

        // Taken from assets_version in the bundled conversation.json; getAssetsVersion gives null
        // if that file or key cannot be read.
        final String version = getAssetsVersion(activity);
        final AssetManager mg = activity.getApplicationContext().getAssets();

        final String previousVersionKey = "version";
        // The last copied version is kept under the key "version" in a private preferences file,
        // so the check holds across app restarts.
        SharedPreferences sp = activity.getSharedPreferences("AliSR", Context.MODE_PRIVATE);
        if (shouldUpdateAssetsData(sp, version, activity)) {
            // 读取配置的路径
            List<String> list = ConvUtils.getCopyList(mg);
            // On the first failing path the method returns false without storing the version, so
            // the next call retries the whole list.
            if (!copyList(mg, list, destPath)) {
                return false;
            }
            // Written with apply, which saves asynchronously, and only after every listed path
            // copied.
            sp.edit().putString(previousVersionKey, version).apply();
        }

        return true;
    }

    /**
     * 从assets目录拷贝数据文件到指定位置
     *
     * @param context Context
     * @param destPath 目标位置，例如 /sdcard/com.alibaba.sr
     */
    public static synchronized boolean copyAssetsToExplicitPath(Context context, String destPath) {
        // Unlike copyAssetsData, copies every listed path each time, with no version check or
        // record, and does not create destPath; a listed top-level file fails if its parent folder
        // is missing.
        final AssetManager mg = context.getApplicationContext().getAssets();
        // 读取配置的路径
        List<String> list = ConvUtils.getCopyList(mg);
        if (!copyList(mg, list, destPath)) {
            return false;
        }
        return true;
    }


    /**
     * 从assets拷贝文件/文件夹到指定目录
     *
     * @param mg       AssetManager
     * @param list     需要copy的asset路径
     * @param destDir  目标路径，例如 /sdcard/com.alibaba.sr
     */
    public static boolean copyList(AssetManager mg, List<String> list, String destDir) {
        for (String sp : list) {
            // Each listed path keeps its relative layout, e.g. models/a.bin goes to
            // <destDir>/models/a.bin; copying stops at the first failure and files copied before
            // it stay on disk.
            String dp = destDir + "/" + sp;
            if (!copyFileOrDir(mg, sp, dp)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 从assets目录下拷贝文件/文件夹到指定位置
     *
     * @param mg      AssetManager
     * @param srcPath 相对assets的路径
     * @param dstPath 目标文件
     * @note 含有的子文件/文件夹同用同样的方式
     */
    private static boolean copyFileOrDir(AssetManager mg, String srcPath, String dstPath) {
        try {
            // AssetManager.list returns an empty array for a plain file, which is how a file is
            // told apart from a folder here.
            String[] assets = mg.list(srcPath); // 判断源文件是文件还是文件夹
            if (assets.length == 0) { // 文件
                // An empty or missing asset path also takes this branch and then fails in
                // copyAsset's open.
                return copyAsset(mg, srcPath, dstPath);
            } else {
                File dir = new File(dstPath);
                if (!dir.exists()) { // 如果文件夹不存在则创建
                    dir.mkdirs();
                }
                // Recurses into each child with matching source and destination paths, stopping at
                // the first child that fails.
                for (int i = 0; i < assets.length; ++i) {
                    if (assets[i].equals("") || assets[i] == null) {
                        continue;
                    }
                    String p = srcPath + "/" + assets[i];
                    String dp = dstPath + "/" + assets[i];
                    if (!copyFileOrDir(mg, p, dp)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an IOException from list, is turned into a false result
            // instead of propagating.
            return false;
        }
        return true;
    }

    /**
     * Reads the whole bundled conversation.json in 4096-byte chunks, decoding each chunk as UTF-8,
     * parses it as JSON and returns its assets_version string; any read or parse error prints the
     * stack trace and yields null.
     */
    private static String getAssetsVersion(Context context) {
        try {
            final String defaultConfigFile = "conversation.json";
            InputStream inputStream = context.getAssets().open(defaultConfigFile);
            int size = 0;
            final int bufSize = 4096;
            byte[] buffer = new byte[bufSize];
            StringBuffer content = new StringBuffer();
            while ((size = inputStream.read(buffer)) > 0) {
                content.append(new String(buffer, 0, size, "utf-8"));
            }
            inputStream.close();
            JSONObject jsonObject = new JSONObject(content.toString());
            return jsonObject.getString("assets_version");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 将16位的short转成小字节序
     *
     * @param data short数据
     * @return byte[] 字节数组(小字节序)
     */
    public static byte[] getBytes(short[] data) {
        // Null and empty input both return null rather than an empty array.
        if (data == null) {
            return null;
        }

        final int shortSizeInBytes = 2;
        int size = data.length;
        if (size == 0) {
            return null;
        }
        byte[] bytes = new byte[shortSizeInBytes * size];

        int i = 0;
        int k = 0;
        byte byteMask = (byte) 0xFF;
        int shiftBits = 8;
        // Each short is written low byte first, e.g. 0x1234 becomes 0x34 then 0x12, so the output
        // is twice the input length; the (byte) casts keep the low eight bits.
        while (i < size) {
            bytes[k++] = (byte) (data[i] & byteMask);
            bytes[k++] = (byte) ((data[i] >> shiftBits) & byteMask);
            i++;
        }
        return bytes;
    }

    /**
     * 获取需要拷贝资源列表（一行一个文件或者文件夹），以#开始的行为注释
     */
    public static List<String> getCopyList(AssetManager mg) {
        // Lines that are blank or start with # after trimming are skipped, but kept lines are
        // added untrimmed, so surrounding spaces stay part of the path.
        BufferedReader br = null;
        List<String> list = new ArrayList<String>();
        try {
            InputStream is = mg.open("ty_copylist.txt");
            InputStreamReader isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String temp = null;
            while ((temp = br.readLine()) != null) { // 一行一个文件或者文件夹
                if (temp.trim().startsWith("#")) {
                    continue;
                }
                if (temp.trim().isEmpty()) {
                    continue;
                }
                list.add(temp);
            }
        } catch (IOException e) {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {
                    // ignore
                }
                // Cleared so the finally block does not close the reader a second time.
                br = null;
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {
                    // ignore
                }
                br = null;
            }
        }
        return list;
    }

    /**
     * Maps a dialog-state int to a short Chinese label (listening, idle, thinking, speaking) by
     * comparing it with ConvConstants.DialogState.toInt of each state; any other value gives an
     * empty string.
     */
    public static String getDialogState(int dialogState) {
        if (dialogState == ConvConstants.DialogState.toInt(ConvConstants.DialogState.DIALOG_LISTENING)) {
            return "听";
        } else if (dialogState == ConvConstants.DialogState.toInt(ConvConstants.DialogState.DIALOG_IDLE)) {
            return "空闲";
        } else if (dialogState == ConvConstants.DialogState.toInt(ConvConstants.DialogState.DIALOG_THINKING)) {
            return "思考";
        } else if (dialogState == ConvConstants.DialogState.toInt(ConvConstants.DialogState.DIALOG_RESPONDING)) {
            return "说";
        } else {
            return "";
        }
    }

    /**
     * 列出assets目录下的文件和文件夹
     */
    private static String[] getFileNames(Context activity, String sp) {
        // A listing failure returns null instead of throwing.
        String fnames[] = null;
        try {
            fnames = activity.getAssets().list(sp);
        } catch (IOException ioe) {
            fnames = null;
        }
        return fnames;
    }

    /**
     * 返回拷贝数据文件到SDK目标位置
     *
     * @param activity Context
     */
    public static String getModelPath(Context activity) {
        // Built from the application context's files directory each call, so the result follows
        // setTargetDataDir.
        return activity.getApplicationContext().getFilesDir().toString() + '/' + targetDataDir;
    }

    /**
     * 根据音频数据获取声音强度值，0 - 100
     */
    public static int getVoiceVolume(short[] voiceData) {
        // Takes the peak absolute sample, shifts it right by 7 (divides by 128) and caps it at
        // 100; e.g. a peak of 6400 gives 50, and 16000 gives 125, returned as 100. For -32768 the
        // negation wraps back to -32768 as a short, so that sample never raises the peak; an empty
        // array gives 0.
        int length = voiceData.length;
        short max = 0;
        for (int i = 0; i < length; ++i) {
            short data = (short) (voiceData[i] < 0 ? -voiceData[i] : voiceData[i]);
            if (data > max) {
                max = data;
            }
        }
        final int n = 7;
        final int LEVEL_MAX = 100;
        max >>= n;
        return max > LEVEL_MAX ? LEVEL_MAX : max;
    }

    /**
     * 返回音频数据的音量级别值（分贝）
     *
     * @param buffer        音频数据流
     * @param audioChannels 获取音频数据的channel数目
     */
    public static int getVoiceVolume(byte[] buffer, int audioChannels) {
        // Reads the bytes as little-endian 32-bit ints, takes every audioChannels-th value from
        // index 0 (the first channel) and returns 10·log10 of the mean square, truncated to int;
        // e.g. one channel with values 100 and -100 gives mean square 10000 and result 40.
        final int channelLeft = 0;
        int[] voiceData = bytesToInts(buffer);
        int length = voiceData.length;
        long sum = 0;
        for (int i = 0; i < length / audioChannels; ++i) {
            int x;
            if (audioChannels != 1) {
                x = voiceData[channelLeft + i * audioChannels];
            } else {
                x = voiceData[i * audioChannels];
            }
            // The long cast keeps the square of a large 32-bit value from overflowing int.
            sum += (long) x * x;
        }
        double amplitude = sum / (length / audioChannels * 1.0);
        int result = (int) (10.0 * Math.log10(amplitude));
        return result;
    }

    /**
     * 是否是SDK的debug模式，可通过查找外部存储器根目录下的AliSROpenDebugMode文件来决定
     * 只要此文件存在，就表明是Debug模式
     */
    public static boolean shouldDebug() {
        // Debug mode is on exactly when a marker file with this name exists at the external
        // storage root; its content is never read.
        String filePath = Environment.getExternalStorageDirectory().getPath();
        filePath += "/AliSROpenDebugMode";
        File f = new File(filePath);
        return f.exists();
    }

    /**
     * A path counts as a file whenever it does not end in /; the file system is not consulted.
     */
    private static boolean isFile(String dpp) {
        return !dpp.endsWith("/");
    }

    /**
     * 读取指定路径的文件内容
     *
     * @param inPath 需是assets目录下的文件内容
     */
    public static String readContent(Context activity, String inPath) {
        // Reads the asset one byte at a time into memory and decodes it with the platform default
        // charset; any failure returns null, and the input stream is closed in finally either way.
        InputStream inputStream = null;
        ByteArrayOutputStream arrayOutPutStream = null;

        try {
            inputStream = activity.getAssets().open(inPath);

            arrayOutPutStream = new ByteArrayOutputStream();
            while (true) {
                int read = inputStream.read();
                if (read == -1) {
                    break;
                }
                arrayOutPutStream.write(read);
            }
            return arrayOutPutStream.toString();
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * 从assets拷贝指定文件/文件夹到数据目录
     */
    public static synchronized boolean setExternalAssetFile(Context context, String fileName) {
        // Copies one asset file or folder to the same relative path under getModelPath, e.g.
        // a/b.txt goes to files/<dir>/a/b.txt; parent folders of a single file are not created.
        String modelPath = getModelPath(context);
        return copyFileOrDir(context.getApplicationContext().getAssets(), fileName, modelPath + '/' + fileName);
    }

    /**
     * 设置保存数据的目录
     *
     * @param dirName eg: ty_yours
     */
    public static boolean setTargetDataDir(String dirName) {
        // An empty name is rejected and the current folder is kept; a null name throws
        // NullPointerException from length().
        if (dirName.length() == 0) {
            return false;
        }
        targetDataDir = dirName;
        return true;
    }

    /**
     * 判断是否需要更新数据文件，条件是1，不存在，2，版本不同
     */
    private static boolean shouldUpdateAssetsData(SharedPreferences sp, String version, Context context) {
        boolean shouldUpdate = false;

        String filesDirectory = ConvUtils.getModelPath(context);
        final String definedConfigFileName = "conversation.json";

        // Only this one file's existence is checked; other copied files are not.
        File path2Config = new File(filesDirectory + "/" + definedConfigFileName);
        // 没有配置文件直接更新
        if (!path2Config.exists()) {
            return true;
        }

        // 和上一个版本号不一样要更新
        final String previousVersionKey = "version";
        // With no stored version the fallback "default" is compared, so a first check with
        // conversation.json already present asks for a copy unless the bundled version is exactly
        // that string.
        String previousVersion = sp.getString(previousVersionKey, "default"); // 已有数据的版本
        shouldUpdate = !previousVersion.equals(version); // 新旧版本不一样

        return shouldUpdate;
    }

    /**
     * clamp value between a min and max range
     */
    public static int clamp(int value, int min, int max) {
        // Same rule as the float overload, e.g. clamp(7, 0, 5) gives 5 and clamp(-2, 0, 5) gives
        // 0.
        return value < max ? (value > min ? value : min) : max;
    }

    /**
     * 从asset中拷贝文件到指定目标
     *
     * @param mg      AssetManager
     * @param srcPath 相对asset的文件路径
     * @param destPath 目标文件(绝对路径)
     */
    private static boolean copyAsset(AssetManager mg, String srcPath, String destPath) {
        InputStream is = null;
        OutputStream os = null;
        // Asset paths are relative to the assets root, so one leading slash is removed, e.g.
        // /a.json opens a.json.
        if (srcPath.length() > 0 && srcPath.charAt(0) == '/') {
            srcPath = srcPath.substring(1); // 去掉最前面的/
        }
        try {
            is = mg.open(srcPath);
            File f = new File(destPath);
            // createNewFile throws when the parent folder is missing, which makes the method
            // return false; an existing file is truncated and overwritten by the stream below.
            f.createNewFile();
            os = new FileOutputStream(destPath);

            copyFile(is, os);

            os.flush();
        } catch (Exception e) {
            // The finally block still closes both streams before this false is returned.
            return false;
        } finally {
            // 确保关闭
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    /**
     * 拷贝资源文件流
     *
     * @param in  输入流
     * @param out 输出流
     * @throws IOException
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
        // caller must close them.
        final int bufSize = 1024;
        byte[] buffer = new byte[bufSize];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
