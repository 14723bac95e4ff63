package com.zallevex.brotherprint.ui;

import a1.j_2;

import convert.DocumentConverter;
import convert.FontIndexLoader;

import g.c_2;
import g.h;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import n1.l_2;

import app.preview.DialogActionListener;
import w1.i0_2;

public final class MainActivity extends h {
    public l_2 preferences;
    public i0_2 renderJob;

    public final void showUserFontsDialog() {
        HashMap styleCache = DocumentConverter.styleCache;
        // The font index is loaded before fontFiles is read below.
        FontIndexLoader.loadFontIndex(this);
        // Group the known font names by the file that provides them
        LinkedHashMap fontsByFile = new LinkedHashMap<>();
        // fontFiles is read while holding DocumentConverter.lock, so the whole grouping pass sees
        // the map under that one lock.
        synchronized (DocumentConverter.lock) {
            for (Map.Entry entry : (Set<Map.Entry>) DocumentConverter.fontFiles.entrySet()) {
                String fontName = (String) entry.getKey();
                String fileName = (String) entry.getValue();
                Object names = fontsByFile.get(fileName);
                if (names == null) {
                    names = new ArrayList<>();
                    fontsByFile.put(fileName, names);
                }
                ((List) names).add(fontName);
            }
        }
        // Imported user fonts are stored as "user_<name>" files in the fonts folder
        File fontsDir = new File(getFilesDir(), "fonts");
        if (fontsDir.exists()) {
            File[] files = fontsDir.listFiles();
            // listFiles can return null on an I/O error, in which case no user fonts are added.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        if (v1.p_2.c0(name, "user_", true)) {
                            String fileName = file.getName();
                            String[] names = new String[1];
                            names[0] = v1.h.H0(v1.h.y0(file.getName(), "user_"));
                            // putIfAbsent keeps the indexed names for a user file already grouped
                            // above; the name taken from the file name is used only for files the
                            // index lacks.
                            fontsByFile.putIfAbsent(fileName, a1.k_2.X0(names));
                        }
                    }
                }
            }
        }
        ArrayList fonts = new ArrayList<>(fontsByFile.size());
        for (Map.Entry entry : (Set<Map.Entry>) fontsByFile.entrySet()) {
            String fileName = (String) entry.getKey();
            List names = j_2.h1((List) entry.getValue());
            fonts.add(new Z0.c_2(fileName, names));
        }
        StringBuilder builder = new StringBuilder();
        builder.append(getString(2131624237));
        if (fonts.isEmpty()) {
            builder.append(getString(2131624239));
        } else {
            builder.append(getString(2131624240, Integer.valueOf(fonts.size())));
            int index = 0;
            for (Object o : fonts) {
                // Numbering in the message starts at 1.
                int number = index + 1;
                Z0.c_2 font = (Z0.c_2) o;
                String fileName = (String) font.a;
                List names = (List) font.b;
                String displayFile = v1.h.y0(fileName, "user_");
                // At most three font names per file are listed
                builder.append(number + ". " + j_2.o1(j_2.z1(names, 3), " / ", null, null, null, 62) + " (" + displayFile + ")\n");
                index = number;
            }
        }
        J.i dialog = new J.i(this);
        String title = getString(2131624238);
        ((c_2) dialog.b).d = title;
        String text = builder.toString();
        String message = v1.h.L0(text).toString();
        ((c_2) dialog.b).f = message;
        String positiveText = getString(2131624236);
        DialogActionListener positiveListener = new DialogActionListener(this, 2);
        c_2 positiveParams = (c_2) dialog.b;
        positiveParams.g = positiveText;
        positiveParams.h = positiveListener;
        String negativeText = getString(2131624001);
        c_2 negativeParams = (c_2) dialog.b;
        negativeParams.i = negativeText;
        negativeParams.j = null;
        // The clear action is offered only when at least one font file was found; an empty list
        // shows a separate message instead.
        if (!fonts.isEmpty()) {
            String clearText = getString(2131624235);
            DialogActionListener clearListener = new DialogActionListener(this, 3);
            c_2 clearParams = (c_2) dialog.b;
            clearParams.k = clearText;
            clearParams.l = clearListener;
        }
        dialog.b();
    }
}
