package com.zallevex.brotherprint.ui;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import convert.DocumentConverter;
import convert.FontIndexLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import app.preview.DialogActionListener;
import kotlinx.coroutines.Job;

public final class MainActivity extends AppCompatActivity {
    public Function1 preferences;
    public Job renderJob;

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
                        if (StringsKt.startsWith(name, "user_", true)) {
                            String fileName = file.getName();
                            String[] names = new String[1];
                            names[0] = StringsKt.substringBeforeLast(StringsKt.removePrefix(file.getName(), "user_"), '.', StringsKt.removePrefix(file.getName(), "user_"));
                            // putIfAbsent keeps the indexed names for a user file already grouped
                            // above; the name taken from the file name is used only for files the
                            // index lacks.
                            fontsByFile.putIfAbsent(fileName, CollectionsKt.mutableListOf(names));
                        }
                    }
                }
            }
        }
        ArrayList fonts = new ArrayList<>(fontsByFile.size());
        for (Map.Entry entry : (Set<Map.Entry>) fontsByFile.entrySet()) {
            String fileName = (String) entry.getKey();
            List names = CollectionsKt.distinct((List) entry.getValue());
            fonts.add(new Pair(fileName, names));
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
                Pair font = (Pair) o;
                String fileName = (String) font.getFirst();
                List names = (List) font.getSecond();
                String displayFile = StringsKt.removePrefix(fileName, "user_");
                // At most three font names per file are listed
                builder.append(number + ". " + CollectionsKt.joinToString(CollectionsKt.take(names, 3), " / ", "", "", -1, "...", null) + " (" + displayFile + ")\n");
                index = number;
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String title = getString(2131624238);
        dialog.setTitle(title);
        String text = builder.toString();
        String message = StringsKt.trim(text).toString();
        dialog.setMessage(message);
        String positiveText = getString(2131624236);
        DialogActionListener positiveListener = new DialogActionListener(this, 2);
        dialog.setPositiveButton(positiveText, positiveListener);
        String negativeText = getString(2131624001);
        dialog.setNegativeButton(negativeText, null);
        // The clear action is offered only when at least one font file was found; an empty list
        // shows a separate message instead.
        if (!fonts.isEmpty()) {
            String clearText = getString(2131624235);
            DialogActionListener clearListener = new DialogActionListener(this, 3);
            dialog.setNeutralButton(clearText, clearListener);
        }
        dialog.show();
    }
}
