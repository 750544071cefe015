// Stand-in for the file_picker plugin's minified result wrapper (g_2): it holds the Flutter result
// that the picked files are sent to.
package com.mr.flutter.plugin.filepicker;

import io.flutter.plugin.common.MethodChannel;

public final class g_2 {
    public final MethodChannel.Result a;

    public g_2(MethodChannel.Result a) {
        this.a = a;
    }
}
