/*
 * Shows the demo pieces found in the "music" (free) and "musicpremium" (premium) asset folders as
 * a list built in code, and returns the chosen piece and mode to the host activity. onCreateView
 * inflates the layout, and onActivityCreated lists the assets, reads unlock state from the
 * "Preferencias" preferences, restores the scroll position and calls rebuildList. Tapping a play
 * icon opens a dialog offering two modes. Picking one saves scroll and tab to the preferences and
 * finishes the activity with a result intent. Tapping a lock stores the tapped position in
 * "quienPideAnuncioPlay" and shows a rewarded ad, whose reward sets that file's preference flag
 * and rebuilds the list.
 */
package brirora.violin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import brirora.lib.anuncios.GestorAnuncios;

import java.util.Locale;

import utilidades.ConstantesYBancos;

/**
 * Row positions in the list are indexes into demoFiles: positions 0 to freeCount-1 are free demos,
 * and the rest map to premium index position - freeCount.
 */
public class FragmentoDemos extends Fragment implements View.OnClickListener {
    ListaQueRecuerda scrollBar;
    TextView titleView;
    /**
     * demoFiles holds the free names followed by the premium names, in list order; premiumFiles
     * holds the premium names alone and supplies the preference keys for unlock flags.
     */
    String[] premiumFiles, extraFiles, demoFiles;
    /**
     * One entry per premium file, aligned with premiumFiles; true means that demo is playable even
     * though it is premium.
     */
    Boolean[] unlockedFlags;
    ImageView[] playButtons, lockIcons;
    LinearLayout listContainer;
    int freeCount = 0;
    int premiumCount;
    Boolean premiumUnlocked;
    /**
     * Holds the list position of the last lock tapped, not a premium index.
     */
    int pendingRewardIndex = 0;

    /**
     * Concatenates two arrays with uno first. Example: lengths 3 and 2 give a length-5 array with
     * otro at indexes 3 and 4.
     */
    public static String[] combineString(String[] uno, String[] otro) {
        String[] resultado = new String[uno.length + otro.length];
        System.arraycopy(uno, 0, resultado, 0, uno.length);
        System.arraycopy(otro, 0, resultado, uno.length, otro.length);
        return resultado;
    }

    public static FragmentoDemos newInstance() {
        return new FragmentoDemos();
    }

    // ── Helpers del diálogo de opciones (Escuchar / Aprender) ───────────

    private static LinearLayout createContentLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int horizontalPadding = ViewBuilders.dpToPx(context, 20);
        layout.setPadding(horizontalPadding, ViewBuilders.dpToPx(context, 6), horizontalPadding, 0);
        return layout;
    }

    /**
     * The scroll view lets the rows stay reachable when large system fonts make them taller than
     * the dialog; fillViewport stretches the content to the dialog height.
     */
    private static View wrapInScrollView(LinearLayout content) {
        ScrollView scrollView = new ScrollView(content.getContext());
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(content);
        return scrollView;
    }

    /**
     * Builds one tappable option row: circled icon, label, optional progress text and a trailing
     * arrow. A null ejercicio skips the progress lookup, which is how the listen row shows no
     * progress.
     */
    private static View createOptionRow(Context context, int iconRes, String label,
                                        String ejercicio, String modoTag, Runnable onClick) {
        LinearLayout row = ViewBuilders.createRow(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ViewBuilders.dpToPx(context, 6);
        row.setLayoutParams(params);
        row.setMinimumHeight(ViewBuilders.dpToPx(context, 52));

        // Icono en círculo translúcido con aro fino, tinte cian.
        ImageView iconView = new ImageView(context);
        int iconSize = ViewBuilders.dpToPx(context, 38);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = ViewBuilders.dpToPx(context, 12);
        iconView.setLayoutParams(iconParams);
        iconView.setImageResource(iconRes);
        iconView.setColorFilter(0xff4dd0e1);
        int iconPadding = ViewBuilders.dpToPx(context, 9);
        iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x1f4dd0e1);
        circle.setStroke(ViewBuilders.dpToPx(context, 1), 0x594dd0e1);
        iconView.setBackground(circle);
        row.addView(iconView);

        // Porcentajes de progreso de la lección (informativos); null si no hay.
        String progreso = null;
        if (ejercicio != null) {
            int percent = LessonProgress.getPercent(context, ejercicio, modoTag);
            int stars = LessonProgress.getStars(context, ejercicio, modoTag);
            // A negative percent leaves the percentage out. Example: percent 75 and stars 2 give
            // starsText(2) followed by "  75 %" with a non-breaking space. With no percent and no
            // stars the row has no progress text.
            if (percent >= 0 || stars > 0) {
                String pct = percent >= 0 ? String.format(Locale.getDefault(), "  %d\u00a0%%", percent) : "";
                progreso = LessonProgress.starsText(stars) + pct;
            }
        }

        row.addView(ViewBuilders.createLabel(context, label, null, 0));

        if (progreso != null) {
            TextView progressView = new TextView(context);
            progressView.setText(progreso);
            progressView.setTextColor(0xff4dd0e1); // cian (clave "cian" del diálogo)
            progressView.setTextSize(12f);
            progressView.setSingleLine(true);
            // The tag lets tintTaggedText find this view and set the same color again after the
            // dialog has been shown.
            progressView.setTag("cian");
            LinearLayout.LayoutParams pParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            pParams.leftMargin = ViewBuilders.dpToPx(context, 8);
            progressView.setLayoutParams(pParams);
            row.addView(progressView);
        }

        ImageView chevronView = new ImageView(context);
        int chevronSize = ViewBuilders.dpToPx(context, 20);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(chevronSize, chevronSize);
        chevronParams.leftMargin = ViewBuilders.dpToPx(context, 8);
        chevronView.setLayoutParams(chevronParams);
        chevronView.setImageResource(R.drawable.ic_arrow_right);
        chevronView.setColorFilter(0x66ffffff);
        row.addView(chevronView);

        // The Runnable is wrapped so that any tap on the row, not only on the icon or arrow, runs
        // it.
        row.setOnClickListener(v -> onClick.run());
        return row;
    }

    /**
     * Con la letra grande del sistema, pasa el tamaño de cada texto (salvo los
     * marcados "fija") a dp, quitando el escalado de fuente para que no se
     * salgan del diálogo.
     */
    private static void scaleTextSizes(View root, DisplayMetrics metrics) {
        if (root instanceof TextView && !"fija".equals(root.getTag())) {
            TextView tv = (TextView) root;
            // getTextSize is in pixels and already includes the font scale, so dividing it back
            // out and setting the result as dp removes the scaling. Example on the older path:
            // density 3, fontScale 1.3, a 16sp text is 62.4px; 62.4 / (3 × 1.3) = 16, set as 16dp,
            // which is 48px. From API 34 deriveDimension does this inverse conversion, which also
            // handles non-linear font scaling.
            float tamanoDp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP,
                    tv.getTextSize(), metrics)
                    : tv.getTextSize() / (metrics.density
                    * tv.getResources().getConfiguration().fontScale);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tamanoDp);
        }
        // Recurses through every descendant, so one call on the decor view covers the title,
        // content rows and dialog buttons.
        if (root instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) root;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                scaleTextSizes(grupo.getChildAt(i), metrics);
            }
        }
    }

    /** Quita el escalado de la letra grande a un diálogo ya creado. */
    static void applyFontScale(AlertDialog dialog) {
        // Returns early when the dialog has no window, and for font scales of 1 or less, which
        // keep normal system scaling. The dialog must already have been built so the decor view
        // holds its content.
        if (dialog == null || dialog.getWindow() == null) return;
        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        if (dialog.getContext().getResources().getConfiguration().fontScale <= 1f) return;
        scaleTextSizes(dialog.getWindow().getDecorView(), metrics);
    }

    /**
     * Builds and shows the mode dialog and returns it. Each row dismisses the dialog and then
     * passes "escuchar" or "aprender" to onModeSelected. The dialog reference goes into a
     * one-element array because the row lambdas are created before the dialog exists; it is filled
     * in once muestraDialogoGlass returns it.
     */
    static AlertDialog showDemoOptionsDialog(Activity activity, String title,
                                                     String ejercicio,
                                                     Consumer<String> onModeSelected) {
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        LinearLayout content = createContentLayout(activity);
        content.addView(createOptionRow(activity, R.drawable.ic_leccion_escuchar,
                activity.getString(R.string.leccion_escuchar), null, null, () -> {
                    AppCompatDialog dialog = dialogHolder[0];
                    if (dialog != null) dialog.dismiss();
                    onModeSelected.accept("escuchar");
                }));
        content.addView(createOptionRow(activity, R.drawable.ic_leccion_aprender,
                activity.getString(R.string.leccion_aprender), ejercicio, "aprender", () -> {
                    AppCompatDialog dialog = dialogHolder[0];
                    if (dialog != null) dialog.dismiss();
                    onModeSelected.accept("aprender");
                }));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCustomTitle(createTitleView(activity, title));
        builder.setView(wrapInScrollView(content));
        // A null listener means Cancel only closes the dialog and onModeSelected is never called.
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = ConstantesYBancos.muestraDialogoGlass(builder);
        dialogHolder[0] = dialog;
        // Tinting runs after the dialog is shown, and font scaling runs last over the whole
        // window; the title is tagged "fija" so its fixed 20dp size is left alone.
        tintTaggedText(content);
        applyFontScale(dialog);
        return dialog;
    }

    /**
     * Recorre el diálogo y aplica el color cian a los textos marcados con tag "cian".
     */
    private static void tintTaggedText(View root) {
        if (root instanceof TextView && "cian".equals(root.getTag())) {
            ((TextView) root).setTextColor(0xff4dd0e1);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintTaggedText(group.getChildAt(i));
            }
        }
    }

    /**
     * Fixed-size title of at most two lines, ending with an ellipsis when the text is longer.
     */
    private static TextView createTitleView(Context context, String title) {
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
        titleView.setTextColor(Color.WHITE);
        titleView.setTag("fija"); // tamaño absoluto importante: no se reescala con la letra grande
        int horizontalPadding = ViewBuilders.dpToPx(context, 20);
        titleView.setPadding(horizontalPadding, ViewBuilders.dpToPx(context, 18),
                horizontalPadding, ViewBuilders.dpToPx(context, 4));
        return titleView;
    }

    /**
     * Stores the current time in milliseconds under "tiempo_anuncio"; commit writes it
     * synchronously.
     */
    public void PonTiempoUltimoAnuncio() {
        long tiempoActual = System.currentTimeMillis();
        SharedPreferences pref = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("tiempo_anuncio", tiempoActual);
        editor.commit();
    }

    /**
     * Lists both asset folders, records the counts in freeCount and premiumCount, and sets
     * demoFiles to free names followed by premium names. The counts are written to the preferences
     * only when at least one file exists; otherwise a toast reports that there are no files.
     */
    public void creaListaFicheros() {
        String[] freeDemos = null, premiumDemos = null;
        AssetManager assets = getResources().getAssets();
        try {
            freeDemos = assets.list("music");
            premiumDemos = assets.list("musicpremium");
        } catch (Exception ex) {
        }
        freeCount = freeDemos.length;
        premiumCount = premiumDemos.length;
        demoFiles = combineString(freeDemos, premiumDemos);
        if (demoFiles.length == 0) {
            Toast.makeText(getActivity(), R.string.no_files, Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences prefs = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("numeroDemosGratis", freeCount);
            editor.putInt("numeroDemosPremium", premiumCount);
            editor.commit();
        }
    }

    /**
     * Shows a rewarded ad for the premium demo whose position onClick saved under
     * "quienPideAnuncioPlay". The consent check runs only when claveDialogoPersonalizado is not
     * empty.
     */
    public void muestraSiProcedRewardedAdmob() {
        // Si no hay recompensado por falta de consentimiento, ofrece volver
        // para pedir el consentimiento de anuncios personalizados.
        if (ConstantesYBancos.claveDialogoPersonalizado.compareTo("") != 0) {
            // When no ad is ready and consent is what blocks ads, the user is offered to go back
            // instead. Accepting finishes the activity with a result whose extra, keyed by
            // claveDialogoPersonalizado, is true, so the caller can request consent.
            if (!GestorAnuncios.get().rewarded().hayDisponible()
                    && GestorAnuncios.get().consentimiento()
                            .sinFillPorConsentimiento(getActivity())) {
                ConstantesYBancos.Logg("NO puede con personalizados");
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(getResources()
                        .getString(R.string.lib_selectorinstrumento_consentimiento_necesario));
                dialog.setPositiveButton(getResources()
                                .getString(R.string.lib_selectorinstrumento_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                Intent data = new Intent();
                                data.putExtra(ConstantesYBancos.claveDialogoPersonalizado, true);
                                getActivity().setResult(Activity.RESULT_OK, data);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                            }
                        });
                dialog.setNegativeButton(getResources()
                                .getString(R.string.lib_selectorinstrumento_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                ConstantesYBancos.muestraDialogoGlass(dialog);
                return;
            }
            ConstantesYBancos.Logg("Sí que puede con personalizados");
        }
        // The reward callbacks may run after the fragment has left its activity, so they use the
        // application context and check isAdded before touching the list.
        Context appContext = requireContext().getApplicationContext();
        // Set by the reward callback and read by the close callback, so the success toast appears
        // only when a reward was actually granted.
        final boolean[] obtained = {false};
        boolean mostrado = GestorAnuncios.get().rewarded().muestra(getActivity(),
                recompensa -> {
                    SharedPreferences prefs = appContext.getSharedPreferences("Preferencias",
                            Context.MODE_PRIVATE);
                    // Converts the saved list position into a premium index. Example: freeCount 5
                    // and saved position 7 give index 2. An index outside 0 to premiumCount-1
                    // grants nothing.
                    int indicePremium = prefs.getInt("quienPideAnuncioPlay", freeCount) - freeCount;
                    if (indicePremium >= 0 && indicePremium < premiumCount) {
                        obtained[0] = true;
                        unlockedFlags[indicePremium] = true;
                        // The flag is stored under the premium file's name, the same key
                        // onActivityCreated and rebuildList read, so the unlock lasts across
                        // sessions.
                        prefs.edit().putBoolean(premiumFiles[indicePremium], true).commit();
                        if (isAdded()) rebuildList();
                    }
                },
                () -> {
                    if (isAdded() && obtained[0])
                        Toast.makeText(appContext, R.string.reward_achieved, Toast.LENGTH_SHORT).show();
                });
        // muestra returns false when no ad could be shown, and the user is told that none is
        // available yet.
        if (!mostrado) {
            Toast.makeText(appContext, R.string.aun_no_hay_anuncio, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        creaListaFicheros();
        SharedPreferences prefs = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        premiumUnlocked = prefs.getBoolean("premium", false);
        premiumFiles = extraFiles = null;
        AssetManager assets = getActivity().getResources().getAssets();
        try {
            premiumFiles = assets.list("musicpremium");
        } catch (Exception ex) {
        }
        premiumCount = premiumFiles.length;
        unlockedFlags = new Boolean[premiumCount];
        int unlockedCount = 0;
        if (premiumUnlocked) {
            for (int i = 0; i < premiumCount; i++) {
                unlockedFlags[i] = true;
            }
        } else {
            for (int i = 0; i < premiumCount; i++) {
                unlockedFlags[i] = prefs.getBoolean(premiumFiles[i], false);
                if (unlockedFlags[i]) unlockedCount++;
            }
        }
        // An ad is preloaded only when some premium demo is still locked; with premium unlocked
        // the count stays 0, but the second condition rules the preload out.
        if (unlockedCount != premiumCount && !premiumUnlocked) {
            GestorAnuncios.get().rewarded().precargaSiNecesario();
        }
        titleView = getView().findViewById(R.id.titleListado);
        titleView.setText(getText(R.string.titulo_listado_demo));
        listContainer = getView().findViewById(R.id.listado);
        scrollBar = getView().findViewById(R.id.scrollBarra);
        scrollBar.setSmoothScrollingEnabled(true);
        // Restores the position that returnSelectedDemo saved under "scrollPantallaDemos" when a
        // demo was chosen.
        scrollBar.vuelveA(prefs.getInt("scrollPantallaDemos", 0));
        rebuildList();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Finds the tapped view by identity in the two icon arrays; both are indexed by list
        // position. A play icon opens the mode dialog, and a lock saves its list position before
        // showing the ad.
        for (int j = 0; j < playButtons.length; j++) {
            if (view == playButtons[j]) {
                openDemoDialog(j);
                return;
            }
            if (view == lockIcons[j]) {
                pendingRewardIndex = j;
                SharedPreferences.Editor prefs = getActivity()
                        .getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                prefs.putInt("quienPideAnuncioPlay", pendingRewardIndex);
                prefs.commit();
                muestraSiProcedRewardedAdmob();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide titleListado, listado and scrollBarra, which onActivityCreated
        // looks up.
        return inflater.inflate(R.layout.listado, container, false);
    }

    /**
     * Rebuilds every row from scratch: it lists the assets again and reloads the unlock flags from
     * the preferences, so a flag saved by the ad reward shows as unlocked. It writes the counts
     * with apply and adds a divider before each row and one after the last. unlockedFlags must
     * already hold premiumCount entries.
     */
    void rebuildList() {
        listContainer.removeAllViews();
        demoFiles = null;
        String[] freeDemos = null, premiumDemos = null;
        AssetManager assets = getActivity().getResources().getAssets();
        try {
            freeDemos = assets.list("music");
            premiumDemos = assets.list("musicpremium");
        } catch (Exception ex) {
        }
        freeCount = freeDemos.length;
        premiumCount = premiumDemos.length;
        SharedPreferences prefs = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        if (premiumUnlocked) {
            for (int i = 0; i < premiumCount; i++) {
                unlockedFlags[i] = true;
            }
        } else {
            for (int i = 0; i < premiumCount; i++) {
                unlockedFlags[i] = prefs.getBoolean(premiumFiles[i], false);
            }
        }
        demoFiles = combineString(freeDemos, premiumDemos);
        // Display names drop the first character and the last four. Example: "xAbcde.ogg" (10
        // characters) becomes substring(1, 6), "Abcde". The level words are then replaced with
        // localized strings. Names shorter than five characters make substring throw, and the raw
        // file name is shown instead.
        String[] displayNames = demoFiles.clone();
        for (int i = 0; i < displayNames.length; i++) {
            String name = displayNames[i];
            try {
                name = name.substring(1, name.length() - 4);
                name = name.replace("Beginner", getString(R.string.beginner));
                name = name.replace("Intermediate", getString(R.string.intermediate));
                name = name.replace("Advanced", getString(R.string.advanced));
                name = name.replace("Expert", getString(R.string.expert));
            } catch (Exception ex) {
                name = displayNames[i];
            }
            displayNames[i] = name;
        }
        if (demoFiles.length == 0) {
            Toast.makeText(getActivity(), R.string.no_files, Toast.LENGTH_SHORT).show();
            return;
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("numeroDemosGratis", freeCount);
            editor.putInt("numeroDemosPremium", premiumCount);
            editor.apply();
        }
        int textColor = getResources().getColor(R.color.blanco);
        int marginPx = dpToPx(16);
        int paddingPx = dpToPx(12);
        // Both icon arrays are sized to the full list so that index j in onClick equals the row's
        // index in demoFiles.
        playButtons = new ImageView[demoFiles.length];
        lockIcons = new ImageView[demoFiles.length];
        for (int i = 0; i < demoFiles.length; i++) {
            View divider = new View(getActivity());
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
            divider.setBackgroundColor(0x1affffff);
            LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
            dividerParams.setMargins(marginPx, 0, marginPx, 0);
            listContainer.addView(divider);
            LinearLayout demoRow = new LinearLayout(getActivity());
            demoRow.setOrientation(LinearLayout.HORIZONTAL);
            demoRow.setGravity(Gravity.CENTER_VERTICAL);
            demoRow.setPadding(marginPx, paddingPx, marginPx, paddingPx);
            demoRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TypedValue touchTarget = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, touchTarget, true);
            demoRow.setBackgroundResource(touchTarget.resourceId);
            TextView nameText = new TextView(getActivity());
            nameText.setText(displayNames[i]);
            nameText.setTextColor(textColor);
            nameText.setTextSize(16f);
            nameText.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.truenorg));
            nameText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            demoRow.addView(nameText);
            int iconSize = dpToPx(32);
            ImageView playBtn = new ImageView(getActivity());
            playBtn.setImageResource(R.drawable.ui_pshd_topbar_play);
            playBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            playBtn.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            ImageView lockBtn = new ImageView(getActivity());
            lockBtn.setImageResource(R.drawable.ic_candado_premium);
            lockBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            lockBtn.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            playButtons[i] = playBtn;
            lockIcons[i] = lockBtn;
            boolean bloqueado = false;
            // A row is locked only if it is premium and its flag, at premium index i - freeCount,
            // is false. Example: freeCount 5, row 6 reads unlockedFlags[1].
            if (i >= freeCount && !unlockedFlags[i - freeCount]) {
                bloqueado = true;
            }
            // Only the icon that applies is added to the row; the other is created and hidden but
            // never attached.
            if (bloqueado) {
                nameText.setTextColor(0x80ffffff);
                playBtn.setVisibility(View.GONE);
                demoRow.addView(lockBtn);
            } else {
                lockBtn.setVisibility(View.GONE);
                demoRow.addView(playBtn);
            }
            ImageView target = bloqueado ? lockBtn : playBtn;
            // The whole row forwards its tap to onClick with the icon it shows, so tapping
            // anywhere on a locked row asks for an ad and on an open row opens the dialog.
            demoRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentoDemos.this.onClick(target);
                }
            });
            playBtn.setOnClickListener(this);
            lockBtn.setOnClickListener(this);
            listContainer.addView(demoRow);
        }
        View finalDivider = new View(getActivity());
        finalDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
        finalDivider.setBackgroundColor(0x1affffff);
        listContainer.addView(finalDivider);
    }

    /**
     * Formats the title the same way rebuildList formats row names, and passes the raw file name
     * as the exercise so the learn row can look up its progress. The callback checks isAdded
     * because the dialog can outlive the fragment.
     */
    private void openDemoDialog(int position) {
        if (getActivity() == null) return;
        String fileName = demoFiles[position];
        String displayTitle = fileName;
        try {
            displayTitle = fileName.substring(1, fileName.length() - 4);
            displayTitle = displayTitle.replace("Beginner", getString(R.string.beginner));
            displayTitle = displayTitle.replace("Intermediate", getString(R.string.intermediate));
            displayTitle = displayTitle.replace("Advanced", getString(R.string.advanced));
            displayTitle = displayTitle.replace("Expert", getString(R.string.expert));
        } catch (Exception ignored) {
            displayTitle = fileName;
        }
        showDemoOptionsDialog(getActivity(), displayTitle, fileName, modo -> {
            if (isAdded()) returnSelectedDemo(position, modo);
        });
    }

    /**
     * Saves mode 0, the scroll position and tab 0 with apply, then finishes with a result holding
     * the file name, the demo code, the chosen mode and whether the position is premium (position
     * >= freeCount). The activity closes without a transition animation.
     */
    private void returnSelectedDemo(int position, String modo) {
        if (getActivity() == null) return;
        SharedPreferences prefs = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("modo", 0);
        scrollBar.fija();
        // This scroll value is the one onActivityCreated passes to vuelveA the next time the list
        // opens.
        editor.putInt("scrollPantallaDemos", scrollBar.paraGuardar());
        editor.putInt("tabSeleccionada", 0);
        editor.apply();
        Intent result = new Intent();
        result.putExtra("nombre_archivo", demoFiles[position]);
        result.putExtra("codigo", ReproduceCancionTask.CODIGO_DEMO);
        result.putExtra("modo", modo);
        if (position >= freeCount) {
            result.putExtra("demo_premium", true);
        } else {
            result.putExtra("demo_premium", false);
        }
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Rounds dp times screen density to whole pixels. Example: density 2.625, 16dp gives 42px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
