/*
 * Lists the app's saved session MIDI files as tappable rows, and lets each one be opened, renamed,
 * deleted or rendered to MP3 or OGG in the Download folder. Tapping a row returns that file name
 * to the calling activity and finishes it. The overflow icon opens a popup whose actions lead to
 * the rename and delete dialogs, or to the permission check and then exportSession. Export decodes
 * the MIDI through BASSMIDI with two sound fonts on a worker thread, while a second thread copies
 * progressFloat into a progress dialog and closes it at completion. creaListaFicheros must run
 * before refreshList, because the rows are built from sessionNames.
 */
package brirora.violin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import brirora.lib.anuncios.GestorAnuncios;

import com.batalmid.mid.MidiFile;
import com.batalmid.mid.MidiTrack;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_MP3;
import com.un4seen.bass.BASSenc_OGG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import utilidades.ConstantesYBancos;

public class FragmentoSesiones extends Fragment {
	
	/**
	 * Request codes that tell the MP3 and OGG permission requests apart.
	 */
	final int permissionRequestMp3=1306;
	final int permissionRequestOgg=1307;
	
	TextView titleView;
	/**
	 * Session names without the ".mid" extension, in sorted order, or null when no .mid file
	 * exists. The row listeners capture positions in this array, so the rows must be rebuilt
	 * whenever the array changes.
	 */
	String[] sessionNames;
	LinearLayout listContainer;
	/**
	 * Scroll container whose offset is restored with vuelveA and saved through fija and
	 * paraGuardar.
	 */
	ListaQueRecuerda scrollBar;
	MyApplication app;
	/**
	 * Filled by cargaFuenteCompresion on each export: slot 0 holds the normal font and slot 1 the
	 * pizzicato font; a slot stays null if its font failed to load.
	 */
	private BASSMIDI.BASS_MIDI_FONTEX []fonts;
	private AlertDialog progressDialog;
	private ProgressBar progressBar;
	/**
	 * Last whole percent read by the polling thread in muestraProgreso; its loop runs while this
	 * is below 100, and it is set back to 0 afterwards.
	 */
	int progress;
	private Handler handler = new Handler();
	/**
	 * Read by setUserVisibleHint to show the "no files" toast.
	 */
	Boolean hasSessions=false;
		
	public static FragmentoSesiones newInstance() {
	    return new FragmentoSesiones();
	}
	    
	/**
	 * Sorts the given array in place with String.compareTo, so the order is case-sensitive ("B"
	 * sorts before "a"), and returns that same array; null in gives null out.
	 */
	public static String[] ordenaFicheros(String[] files) {
		if(files!=null) {
			Arrays.sort(files, new Comparator<String>()
			{
				@Override
				public int compare(String uno, String otro) {
					return uno.compareTo(otro);
				}
			});
			
		return files;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Counts the .mid files first so the array can have exact size, then fills it in a second
	 * pass. replace removes every ".mid" in a name, not only the suffix: "x.mid2.mid" becomes
	 * "x2".
	 */
	public void creaListaFicheros() {
		int numMids=0;
		// fileList returns the names of the files in the app's private files directory.
		String internalArray[]=getActivity().fileList();
		for(int x=0;x<internalArray.length;x++) {
	   		if(internalArray[x].endsWith(".mid")) {
	   			numMids++;
	   		}
	    }
		if(numMids!=0) {
			String files[]=new String[numMids];
			int y=0;
			for(int x=0;x<internalArray.length;x++) {
		   		if(internalArray[x].endsWith(".mid")) {
		   			files[y]=internalArray[x].replace(".mid", "");
		   			y++;
		   		}
		    }
			
			sessionNames=ordenaFicheros(files);
			hasSessions=true;
		}
		else {
			sessionNames=null;
			hasSessions=false;
		}
	}
		
  	@Override
   	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
   			Bundle savedInstanceState) {

   		// The inflated layout supplies titleListado, listado and scrollBarra, which are looked up
   		// in onActivityCreated.
   		return inflater.inflate(R.layout.listado, container, false);
   	}
  	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object is kept for onPause, which queues the BASS shutdown on it.
		app=(MyApplication)getActivity().getApplicationContext();
		creaListaFicheros();
		titleView =getView().findViewById(R.id.titleListado);
		titleView.setText(getText(R.string.listadoSessions));
		listContainer =getView().findViewById(R.id.listado);
		scrollBar=getView().findViewById(R.id.scrollBarra);
		scrollBar.setSmoothScrollingEnabled(true);
		SharedPreferences settings = getActivity().getSharedPreferences("Preferencias", 0);
		// Restores the offset saved by saveScrollPosition, or the top (0) on first use.
		scrollBar.vuelveA(settings.getInt("scrollPantallaSesiones", 0));

		// Runs after creaListaFicheros so the rows reflect the current files.
		refreshList();

		super.onActivityCreated(savedInstanceState);
	}
    
    @Override
	public void onPause() {
		// Saved first, so the position survives even when the activity is finishing.
		saveScrollPosition();
		// Stopping and freeing BASS on pause releases the audio output, and exportSession
		// initialises it again when needed. While an export runs (its progress dialog shows),
		// BASS is left to it.
		if (progressDialog == null || !progressDialog.isShowing()) {
			app.ejecutaTask(new Runnable() {
				public void run() {
					BASS.BASS_Stop();
					BASS.BASS_Free();
				}
				});
		}
		super.onPause();
	}

    /**
     * Rounds to the nearest pixel: at density 2.75, 16 dp gives 44 px.
     */
    private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}
    
    void refreshList() {
    	// Clears the old rows, so a refresh after a rename or delete does not add duplicates.
    	listContainer .removeAllViews();

        // With no sessions, nothing is drawn, not even the closing divider.
        if (sessionNames == null || sessionNames.length == 0) {
            return;
        }

        int textColor = getResources().getColor(R.color.blanco);
		int sidePadding = dpToPx(16);
		int verticalPadding = dpToPx(12);

        for (int i = 0; i < sessionNames.length; i++) {
            // Copy captured by the listeners; it points into sessionNames as it was when the rows
            // were built.
            final int index = i;

            View topDivider = new View(getActivity());
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
			topDivider.setLayoutParams(dividerParams);
			topDivider.setBackgroundColor(0x1AFFFFFF);
			((LinearLayout.LayoutParams) topDivider.getLayoutParams()).setMargins(
					sidePadding, 0, sidePadding, 0);
			listContainer.addView(topDivider);

			LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
            
            // ripple sobre la fila
            TypedValue outValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            row.setBackgroundResource(outValue.resourceId);

			TextView nameText = new TextView(getActivity());
            nameText.setText(sessionNames[i]);
            nameText.setTextColor(textColor);
			nameText.setTextSize(16);
			nameText.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.truenorg));
			nameText.setSingleLine(true);
			nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            nameText.setMarqueeRepeatLimit(-1);
            // A marquee only scrolls while its TextView is selected.
            nameText.setSelected(true);
			// Zero width with weight 1 makes the name take the space left over, so the 36 dp icon
			// keeps its size.
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
					0,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1f);
			nameText.setLayoutParams(nameParams);
			row.addView(nameText);

			// Overflow icon
			int iconSize = dpToPx(36);
			ImageView menuIcon = new ImageView(getActivity());
			menuIcon.setId(R.id.opcionesSesion);
			menuIcon.setImageResource(R.drawable.ic_more_vert);
			menuIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			TypedValue ripple = new TypedValue();
			getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
			menuIcon.setBackgroundResource(ripple.resourceId);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
			menuIcon.setLayoutParams(iconParams);
			row.addView(menuIcon);

			// The icon has its own listener, so taps on it open the popup instead of returning the
			// session.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
                    returnSessionResult(index);
                }
            });

			menuIcon.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
                    showPopupMenu(v, index);
                }
            });

            listContainer.addView(row);
		}
        //pequeña línea de cierre tras la última fila
        View endDivider = new View(getActivity());
        LinearLayout.LayoutParams endDividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
        endDivider.setLayoutParams(endDividerParams);
        endDivider.setBackgroundColor(0x1AFFFFFF);
        listContainer.addView(endDivider);
    }

    private void showPopupMenu(View anchor, final int index) {
        // Inflate del layout del menú
        View popupView = LayoutInflater.from(getActivity())
                .inflate(R.layout.layout_menu_glass_sesiones, null);
        
        // Medir la altura del menú para determinar si cabe debajo
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring with UNSPECIFIED gives the menu's natural height before it has been shown.
        int popupHeight = popupView.getMeasuredHeight();
        
        // Obtener la posición del anchor en la pantalla
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The menu fits below when anchor top + anchor height + menu height stays within the
        // screen height. For example, anchor top 1800, anchor height 99 and menu height 400 on a
        // 2200 px screen give 2299, so the menu opens upward.
        int anchorY = location[1];
        
        // Obtener la altura de la pantalla
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        
        // Determinar si el menú cabe debajo del anchor
        boolean caboDebajo = (anchorY + popupHeight + anchor.getHeight()) <= screenHeight ;
        
        // Crear PopupWindow ajustado al contenido
        final PopupWindow popup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        // Elevación
        popup.setElevation(10f);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Each option dismisses the popup before acting, so the dialogs it opens are not covered
        // by it.
        popupView.findViewById(R.id.opcion_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                showRenameDialog(index);
            }
        });

        popupView.findViewById(R.id.opcion_export_mp3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The session name is read when the option is clicked, from the array as it is at
                // that moment.
                checkStoragePermissionAndExport(sessionNames[index], FORMATO_MP3);
            }
        });

        popupView.findViewById(R.id.opcion_export_ogg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                checkStoragePermissionAndExport(sessionNames[index], FORMATO_OGG);
            }
        });

        popupView.findViewById(R.id.opcion_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                showDeleteDialog(index);
            }
        });

        // Mostrar con animación según disponibilidad de espacio
        if (caboDebajo) {
            // Cae desde arriba
            popup.setAnimationStyle(R.style.Animation_Popup_UnrollDown);
            // The negative y offset pulls the menu 20 px up over the anchor's lower edge.
            popup.showAsDropDown(anchor, 0, -20);
        } else {
            // Sube desde abajo
            popup.setAnimationStyle(R.style.Animation_Popup_UnrollUp);
            // Calcular el offset para que el menú aparezca arriba del anchor con pequeña superposición
            int offsetY = -(popupHeight + anchor.getHeight()) + 10; // +10 para superposición
            // showAsDropDown measures from the anchor's bottom edge. Subtracting menu height plus
            // anchor height moves the menu's bottom to the anchor's top, and +10 adds overlap: a
            // 400 px menu and a 99 px anchor give -489.
            popup.showAsDropDown(anchor, 0, offsetY);
        }
    }
    
    // Formatos de exportación
    public final int FORMATO_MP3 = 0;
    /**
     * In muestraDialogoExportar, any format other than MP3 or OGG takes the MIDI copy branch.
     */
    public final int FORMATO_OGG = 1;
    public final int FORMATO_MID = 2;
    
    /**
     * When a permission request is made, the export does not start, and nothing acts on the
     * permission result, so the user has to choose export again.
     */
    void checkStoragePermissionAndExport(String sesion, int formato) {
        // Si no es versión mayor a 33, verificamos el permiso WRITE_EXTERNAL_STORAGE
        if(!ConstantesYBancos.versionMayor33()) {
        	// Write permission is checked only when ConstantesYBancos.versionMayor33() is false;
        	// otherwise export starts directly.
        	if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        		// When a rationale is due, a dialog explains first, and its Yes button makes the
        		// same request as the direct branch below.
        		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


        			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        			builder.setMessage(getResources().getString(R.string.permiso_exportar));
        			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
							// The format only selects which request code goes with the request.
							if (formato == FORMATO_MP3) {
								ActivityCompat.requestPermissions(getActivity(),
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestMp3);
							}
							else {
								ActivityCompat.requestPermissions(getActivity(),
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestOgg);
							}
        				}
        			});
        			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.cancel();
        				}
        			});
        			// Crear y mostrar el diálogo
        			ConstantesYBancos.muestraDialogoGlass(builder);
        		} else {
        			// Solicitar el permiso directamente
					if (formato == FORMATO_MP3) {
						ActivityCompat.requestPermissions(getActivity(),
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								permissionRequestMp3);
					}
					else {
						ActivityCompat.requestPermissions(getActivity(),
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								permissionRequestOgg);
					}
        		}
        	}
        	else {
        		// Ya tiene el permiso, proceder con la exportación
        		exportSession(sesion, formato);
        	}
        }
        else {
        	exportSession(sesion, formato);
        }
    }

    /**
     * Shows a dialog prefilled with the current name; on OK it renames the .mid file in the
     * private files directory and rereads the list.
     */
    private void showRenameDialog(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rename);
        builder.setMessage(R.string.typenewname);

        final EditText input = new EditText(getActivity());
        input.setText(sessionNames[index]);
        input.setSelectAllOnFocus(true);
        input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        input.setFilters(new InputFilter[] {new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each inserted chunk is tested whole, so pasting "my song" is rejected entirely
                // because of the space. An empty source passes so that deletions still work.
                if (source.equals("") || source.toString().matches("[a-zA-Z0-9_-]+")) {
                    return source;
                }
                return "";
            }
        }});
        builder.setView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After trimming, an empty name closes the dialog with nothing renamed.
                String nuevoNombre = input.getText().toString().trim();
                if (nuevoNombre.isEmpty()) return;
                File dir = getActivity().getFilesDir();
                File antiguo = new File(dir, sessionNames[index] + ".mid");
                File nuevo = new File(dir, nuevoNombre + ".mid");
                // A name that another session already has is refused, so its file stays.
                if (antiguo.exists() && !nuevo.exists()) {
                    // The renameTo result is not checked; the list is reread from disk either way,
                    // so it shows whatever the disk holds.
                    antiguo.renameTo(nuevo);
                }
                // Rescan first, then rebuild, so the row indexes match the new sorted names.
                creaListaFicheros();
                refreshList();
            }
        });
        builder.setNegativeButton(R.string.cancelButtonText, null);
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    private void showDeleteDialog(final int index) {
        // The dialog needs a live activity to attach to.
        if (getActivity() == null || getActivity().isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(getString(R.string.confirm_delete_session, sessionNames[index]));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteFile returns false when nothing was removed; the toast appears only on
                // success, while the list is rebuilt in both cases.
                if(getActivity().deleteFile(sessionNames[index] + ".mid")) {
                	Toast.makeText(getActivity().getApplicationContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
                }
                creaListaFicheros();
                refreshList();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        ConstantesYBancos.muestraDialogoGlass(builder);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is attached, when getActivity would still be
        // null.
        if (!isAdded()) return;
        if (isVisibleToUser && !hasSessions) {
	        Toast.makeText(getActivity().getApplicationContext(), R.string.no_files, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fraction of the render done, from 0 to 1: written by the export thread and read by the
     * polling thread.
     */
    private float progressFloat = 0f;

    /**
     * Hands the chosen file to the caller through a result intent holding the file name and
     * ReproduceCancionTask.CODIGO_SESION, then finishes; overridePendingTransition(0, 0) removes
     * the closing animation.
     */
    private void returnSessionResult(int index) {
		saveScrollPosition();
		Intent intent = new Intent();
		intent.putExtra("nombre_archivo", sessionNames[index] + ".mid");
		intent.putExtra("codigo", ReproduceCancionTask.CODIGO_SESION);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);
	}

    /**
     * The null checks let this run from onPause and returnSessionResult even when the view was
     * never set up or the fragment is detached.
     */
    private void saveScrollPosition() {
		if (scrollBar != null && getActivity() != null) {
			scrollBar.fija();
			SharedPreferences settings = getActivity().getSharedPreferences("Preferencias", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("scrollPantallaSesiones", scrollBar.paraGuardar()).apply();
		}
	}
    
    /**
     * Posts progress updates and the dialog dismissal from the polling thread to the thread that
     * created this fragment.
     */
    private Handler uiHandler = new Handler();

	void setCancelled(boolean c) {
		cancelled = c;
	}

	private void setProgressFraction(float f) {
		progressFloat = f;
	}

	/**
	 * Truncates: 0.999 gives 99, so only an exact setProgressFraction(1f) reaches 100 and ends the
	 * polling loop.
	 */
	private int progressPercent() {
		return (int)(progressFloat*100);
	}

	/**
	 * Set by the dialog's Cancel button on the UI thread; read and cleared by the render thread
	 * between chunks.
	 */
	boolean cancelled = false;
	boolean isCancelled() {
		return cancelled;
	}
		
	//Cargar archivo en librería de Bass para realizar conversión a mp3 u ogg
	private boolean exportSession(String sesion, int formato) {
    	// Builds the output base name: "song_tmp" becomes "song", giving song.mp3 or song.ogg in
    	// Download.
    	String sinTmp=sesion.replace("_tmp", "");
    	final String nombreSalida=sinTmp.replace(".mid", "");
    	// onPause frees BASS, so it is initialised again here only when it is not already running.
    	if (BASS.BASS_IsStarted() == 0) {
    		BASS.BASS_SetConfig(27, 4);
        	BASS.BASS_SetConfig(53, 4);
    		// On failure, the method returns before any progress dialog appears.
    		if (!BASS.BASS_Init(-1, 44100, 0)) {
    		    	Toast.makeText(getActivity().getApplicationContext(),"Error", Toast.LENGTH_SHORT).show();
    		    	return false;
    	    }
    		if (!BASS.BASS_Start()) {
    			Toast.makeText(getActivity().getApplicationContext(),"Error", Toast.LENGTH_SHORT).show();
    	    	return false;
    		}
    	}
    		
    	// The dialog and its polling thread start before the render thread, so a fast render still
    	// has a dialog to close.
    	muestraProgreso();
		
			
		new Thread(new Runnable() {
			@Override
			public void run() {
			
				// The decoded data is pulled in 20000-byte chunks only to drive the encoder; the
				// buffer's contents are not used here.
				ByteBuffer decodebuff = ByteBuffer.allocateDirect(20000);
				// BASS_STREAM_DECODE makes a stream that produces data only when ChannelGetData
				// reads it, not one that plays.
				int handle = BASSMIDI.BASS_MIDI_StreamCreateFile(getActivity().getFilesDir() + "/" + sesion + ".mid", 0, 0, BASS.BASS_STREAM_DECODE, 0);
				// Applies midiFilter to every event while decoding, which picks the presets and
				// rewrites controller 68.
				BASSMIDI.BASS_MIDI_StreamSetFilter(handle, false, midiFilter, null);
			    
				//Ajuste de volumen
				int fx=BASS.BASS_ChannelSetFX(handle, 9, 0);
				BASS.BASS_FX_VOLUME_PARAM param=new BASS.BASS_FX_VOLUME_PARAM();
				param.fTarget=ConstantesYBancos.volumenGlobal;
				param.fTime=0f;
				BASS.BASS_FXSetParameters(fx, param);
				
	    		// The font handles are kept so that both paths below can free them.
	    		int[] fuentes = cargaFuenteCompresion();
	    		
				BASSMIDI.BASS_MIDI_StreamSetFonts(handle, fonts, 0x1000002);
				int encoder = 0;
				// The encoder is attached to the decode stream, so every chunk read in the loop
				// below is also written to the output file.
				if(formato==FORMATO_MP3) {
					encoder = BASSenc_MP3.BASS_Encode_MP3_StartFile(handle, null, 0, Environment.getExternalStorageDirectory() + "/Download/" + nombreSalida + ".mp3");
				}
				else if(formato==FORMATO_OGG){
					encoder = BASSenc_OGG.BASS_Encode_OGG_StartFile(handle, null, 0, Environment.getExternalStorageDirectory() + "/Download/" + nombreSalida + ".ogg");
				}
				
				// Total length in bytes, used as the denominator for progress.
				long duration=BASS.BASS_ChannelGetLength(handle, BASS.BASS_POS_BYTE);
				int read;
				do {
					// Cancellation is checked before each chunk. It clears the flag for the next
					// export, frees the stream, encoder and fonts, and deletes the partly written
					// file.
					if(isCancelled()){
						setCancelled(false);
						BASSenc.BASS_Encode_Stop(handle);
						BASS.BASS_ChannelStop(handle);
						BASS.BASS_StreamFree(handle);
						BASS.BASS_StreamFree(encoder);
						BASSMIDI.BASS_MIDI_FontFree(fuentes[0]);
						BASSMIDI.BASS_MIDI_FontFree(fuentes[1]);
						// At 1 the polling thread in muestraProgreso ends, and it puts both
						// counters back to 0 for the next export.
						setProgressFraction(1f);
						String pathToDelete="";
						if(formato==FORMATO_MP3) {
							pathToDelete=Environment.getExternalStorageDirectory() + "/Download/" + nombreSalida + ".mp3";
						}
						else if(formato==FORMATO_OGG){
							pathToDelete=Environment.getExternalStorageDirectory() + "/Download/" + nombreSalida + ".ogg";
						}
						try {
							File file = new File(pathToDelete).getAbsoluteFile();
							file.delete();
						} catch (Exception e) {}
						return;
					}
					read = BASS.BASS_ChannelGetData(handle, decodebuff, 20000);
					long	pos = BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE);
					// For example, position 5,292,000 of 10,584,000 bytes gives 0.5, shown as 50%.
					float prog=1f*pos/duration;
					setProgressFraction(prog);
				} while (read >= 0);
				// The encoder is stopped before the stream is freed, which finishes the output
				// file.
				BASSenc.BASS_Encode_Stop(handle);
				BASS.BASS_ChannelStop(handle);
				BASS.BASS_StreamFree(handle);
				BASS.BASS_StreamFree(encoder);
				BASSMIDI.BASS_MIDI_FontFree(fuentes[0]);
				BASSMIDI.BASS_MIDI_FontFree(fuentes[1]);
				
				// Reaching 1 lets the polling thread reach 100 and close the progress dialog.
				setProgressFraction(1f);
				try {
					// Called on the worker thread; muestraDialogoExportar moves its own UI work to
					// the main thread.
					muestraDialogoExportar(nombreSalida,formato);
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}).start();	
		
        return false;
	}
	  
    /**
     * Program changes choose preset 0 on channels 0 to 4 and preset 1 on channels 5 and up,
     * matching the dpreset values in cargaFuenteCompresion. Returning true keeps every event.
     */
    BASSMIDI.MIDIFILTERPROC midiFilter = new BASSMIDI.MIDIFILTERPROC() {
		@Override
		public boolean MIDIFILTERPROC(final int handle, int channel, BASSMIDI.BASS_MIDI_EVENT event,
				boolean seeking, Object user) {
			final int e=event.event;
			// Cambio de programa
			if(event.event==BASSMIDI.MIDI_EVENT_PROGRAM) {
				
					if(channel<5){
						event.param=0;	//normal
					}else{
						event.param=1;//pizzicato
					}
				
			}
			// Controlador 68 convertido según su valor
			else if (e==BASSMIDI.MIDI_EVENT_CONTROL){
				int parametro=event.param;
				// The parameter packs the controller in the low byte and its value in the next
				// byte: 0x4044 gives controller 68 and value 64, which maps to param 2.
				int controlador=parametro & 0xFF;
				int valor=(parametro >> 8) & 0xFF;
				if(controlador==68) {
					event.event=22;
					if(valor>=64) {
						event.param=2;
					}
					else {
						event.param=0;
					}
				}
			}
			return true;
		}
    };
    
    /**
     * Writes "<fichero>_tmp.mid": it removes index 7 three times (the original tracks 7 to 9 as
     * the list shifts), merges note on and off events from tracks 1 to 6 into one new track,
     * removes those six, and appends the merged track after track 0.
     */
    public String arreglaMidi(String fichero) {
    	File f = new File(getActivity().getFilesDir() + "/" + fichero + ".mid");
    	MidiFile midi;
    	try {
    			midi=new MidiFile(f);
    		}
        	catch (IOException e){
        		Toast.makeText(getActivity().getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
        		return null;
        	}
    	midi.removeTrack(7);
    	midi.removeTrack(7);
    	midi.removeTrack(7);
    	List<MidiTrack> tracks = midi.getTracks();
    	MidiTrack pistaNotas = new MidiTrack();
    	Iterator<MidiEvent> it;
		// Runs before any of tracks 1 to 6 is removed, while the indexes still point to the
		// original tracks.
		for (int i = 1; i < 7; i++) {
			MidiTrack track=tracks.get(i);
			it = track.getEvents().iterator();
			while(it.hasNext()) {
				MidiEvent event = it.next();
				if(event instanceof NoteOn || event instanceof NoteOff) {
					pistaNotas.insertEvent(event);
				}
			}
		}
		midi.removeTrack(1);
    	midi.removeTrack(1);
    	midi.removeTrack(1);
    	midi.removeTrack(1);
    	midi.removeTrack(1);
    	midi.removeTrack(1);
    	midi.addTrack(pistaNotas);
    	File salida= new File(getActivity().getFilesDir() + "/" + fichero + "_tmp.mid");
    	try {
	    	midi.writeToFile(salida);
	    	}
        	catch (IOException e){
        		e.printStackTrace();
        	}
    	// Returns the name only, whether or not the write succeeded; it returns null only when
    	// reading failed.
    	return (salida.getName());
    } 
		
	
	/**
	 * Loads the normal and pizzicato fonts from assets for the pack stored under "pack_elegido" (0
	 * by default), and returns both handles so the caller can free them.
	 */
	public int[] cargaFuenteCompresion(){
		
		SharedPreferences settings = getActivity().getSharedPreferences("Preferencias", 0);
		int numeroPack=settings.getInt("pack_elegido", 0);
		
		String nombrePreset=ConstantesYBancos.dameNombrePresetPorNumero(numeroPack);
		int id1 = BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getActivity().getAssets(), nombrePreset), 0);
	
		String nombrePresetPizz=ConstantesYBancos.dameNombrePresetPizzicatoPorNumero(numeroPack);
		int id2 = BASSMIDI.BASS_MIDI_FontInit(new BASS.Asset(getActivity().getAssets(), nombrePresetPizz), 0);
	    
	    // A new array is created on each call and replaces the one from the previous export.
	    fonts=new BASSMIDI.BASS_MIDI_FONTEX[2];
	    
	    if (id1!=0) {
	    	fonts[0]=new BASSMIDI.BASS_MIDI_FONTEX();
	    	fonts[0].font = id1;
	    	fonts[0].spreset = 0;
	    	fonts[0].sbank = 0;
	    	fonts[0].dbank = 0;
	    	fonts[0].dpreset = 0;
	    	fonts[0].dbanklsb = 0;
	    }

	    // cargar fuente para pizzicato
	    
	    if (id2!=0) {
	    	fonts[1]=new BASSMIDI.BASS_MIDI_FONTEX();
	    	fonts[1].font = id2;
	    	fonts[1].spreset = 0;
	    	fonts[1].sbank = 0;
	    	fonts[1].dbank = 0;
	    	// Maps the pizzicato font's preset 0 onto preset 1, which midiFilter selects for
	    	// channels 5 and up.
	    	fonts[1].dpreset = 1;
	    	fonts[1].dbanklsb = 0;
	    }
	    return new int[] {id1, id2};
	}
	
	/**
	 * Writes "<fichero>_asset.mid": note events from tracks 1 to 6 are moved to channel 0 in new
	 * per-track copies, and note-ons are set to velocity 127.
	 */
	public String importaMidi(String fichero) {
		File f = new File(getActivity().getFilesDir() + "/" + fichero + ".mid");
		MidiFile midi;
		try {
				midi=new MidiFile(f);
			}
	    	catch (IOException e){
	    		Toast.makeText(getActivity().getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
	    		return null;
	    	}
		List<MidiTrack> tracks = midi.getTracks();
		MidiTrack pista1 = new MidiTrack();
		MidiTrack pista2 = new MidiTrack();
		MidiTrack pista3 = new MidiTrack();
		MidiTrack pista4 = new MidiTrack();
		MidiTrack pista5 = new MidiTrack();
		MidiTrack pista6 = new MidiTrack();
		
		Iterator<MidiEvent> it;
		MidiEvent event;	
		MidiTrack track;
		NoteOn notaOn;
		NoteOff notaOff;
		for (int i = 1; i < 7; i++) {
			track=tracks.get(i);
			it = track.getEvents().iterator();
			while(it.hasNext()) {
				event = it.next();
				if(event instanceof NoteOn) {
					notaOn = (NoteOn) event;
					notaOn.setChannel(0);
					// Only note-ons are given the fixed velocity; note-offs keep theirs.
					notaOn.setVelocity(127);
					switch (i) {
						case 1: pista1.insertEvent(notaOn);break;
						case 2: pista2.insertEvent(notaOn);break;
						case 3: pista3.insertEvent(notaOn);break;
						case 4: pista4.insertEvent(notaOn);break;
						case 5: pista5.insertEvent(notaOn);break;
						case 6: pista6.insertEvent(notaOn);break;
						default:break;
					}
				}
				else if(event instanceof NoteOff) {
					notaOff = (NoteOff) event;
					notaOff.setChannel(0);
					switch (i) {
						case 1: pista1.insertEvent(notaOff);break;
						case 2:	pista2.insertEvent(notaOff);break;
						case 3: pista3.insertEvent(notaOff);break;
						case 4: pista4.insertEvent(notaOff);break;
						case 5: pista5.insertEvent(notaOff);break;
						case 6: pista6.insertEvent(notaOff);break;
						default:break;
					}
				}
			}
		}		
		midi.removeTrack(1);
		midi.removeTrack(1);
		midi.removeTrack(1);
		midi.removeTrack(1);
		midi.removeTrack(1);
		midi.removeTrack(1);
		// Added in reverse, so original track 6 ends up at index 1 and original track 1 comes
		// last.
		midi.addTrack(pista6);
		midi.addTrack(pista5);
		midi.addTrack(pista4);
		midi.addTrack(pista3);
		midi.addTrack(pista2);
		midi.addTrack(pista1);
		File salida= new File(getActivity().getFilesDir() + "/" + fichero + "_asset.mid");
		try {
			midi.writeToFile(salida);
			}
	    	catch (IOException e) {
	    		e.printStackTrace();
	    	}
		return (salida.getName());
	}
	
	/**
	 * Resets cancelled, works out the output path, and after a 150 ms timer offers to share the
	 * file from the UI thread. For MP3 and OGG, the file already exists in Download; any other
	 * format is copied there first.
	 */
	public void muestraDialogoExportar(final String sesion, final int formato) throws IOException{
	    setCancelled(false);
		String path=null;
		if(formato==FORMATO_MP3) {
			path=Environment.getExternalStorageDirectory() + "/Download/" + sesion + ".mp3";
		}
		else if(formato==FORMATO_OGG) {
			path=Environment.getExternalStorageDirectory() + "/Download/" + sesion + ".ogg";
		}
		else{
			// Here sesion is a full file name in the private directory, such as "x_tmp.mid", and
			// the copy drops "_tmp" from the name.
			FileChannel src=new FileInputStream(getActivity().getFilesDir() + "/" + sesion).getChannel();
			FileChannel dest=new FileOutputStream(Environment.getExternalStorageDirectory() + "/Download/" + sesion.replace("_tmp", "")).getChannel();
			try {
				src.transferTo(0, src.size(), dest);
			} catch (IOException e) {
				if(src!=null) {
					src.close();
				}
				if(dest!=null) {
					dest.close();
				}
				e.printStackTrace();
			}
			// The source is deleted after the copy attempt.
			getActivity().deleteFile(sesion);
			path=Environment.getExternalStorageDirectory() + "/Download/" + sesion.replace("_tmp", "");
		}
		final String outputPath=path;
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				// Checked on the timer thread and again on the UI thread, because the fragment can
				// detach in between.
				if (activity == null || activity.isFinishing() || !isAdded()) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						 if (isAdded() && getActivity() != null) {
							 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							 builder.setMessage(getResources().getString(R.string.location_message) + outputPath + "\n\n" + getResources().getString(R.string.share_mp3_ask));
							 builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int which) {
									File f=new File(outputPath);
									// FileProvider turns the path into a content URI under this
									// authority, so the receiving app can read the file.
									Uri fileUri = FileProvider.getUriForFile(getActivity(), "brirora.real.violin.solo.provider", f);
									Intent sendIntent = new Intent(Intent.ACTION_SEND);
									if(formato==FORMATO_MP3) {
										sendIntent.setType("audio/mp3");
									}
									else if(formato==FORMATO_OGG) {
										sendIntent.setType("audio/ogg");
									}
									else{
										sendIntent.setType("audio/mid");
									}
									sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
									GestorAnuncios.get().setEligiendoArchivos(true);
									startActivity(Intent.createChooser(sendIntent, getString(R.string.share_mp3)));									
								}
							 });
							 builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							 });
							 ConstantesYBancos.muestraDialogoGlass(builder);
						 }
					}
				});
			 }
		 }, 150);
	}

	 /**
	  * Shows a progress dialog that cannot be dismissed by back or outside taps; its only button
	  * sets cancelled. A thread reads the progress every 100 ms and closes the dialog once it
	  * reaches 100.
	  */
	 public void muestraProgreso() {
		 
		 LayoutInflater inflater = getLayoutInflater();
		 View layout = inflater.inflate(R.layout.layout_progreso_glass,null);		
		 progressBar = layout.findViewById(R.id.barraProgresoHorizontal);

		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.mytheme);
		 builder.setView(layout);	
		 builder.setCancelable(false);
		 builder.setNegativeButton(getString(R.string.cancelButtonText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setCancelled(true);				
			}
		});
		 progressDialog=ConstantesYBancos.muestraDialogoGlass(builder);
		
	    /** Se sigue el progreso de la exportación en un thread diferente */
	    new Thread(new Runnable() {
	        public void run() {
	            // Each pass reads the percent, sleeps 100 ms, then posts the value to the bar on
	            // the UI thread.
	            while (progress < 100) {
	                progress = progressPercent();
	                /** Se detiene el proceso para pausar la actualizacion visual */
	                try {
	                    Thread.sleep(100);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	                /** Se actualiza la ProgressBar en el hilo principal */
	                uiHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        if (progressBar != null) {
	                            progressBar.setProgress(progress);
	                        }
	                    }
	                });
	            }
	            
	            /** Si el progreso llega a 100 se da por terminado y se quita el AlertDialog */
	            if ( progress>=100) {
					// Dismissal is posted to the UI thread and skipped if the activity is gone or
					// the dialog is not showing.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// No intentar cerrar si la Activity ya no existe o está terminando
							Activity activity = getActivity();
							if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
								return;
							}
							// Verificar que el diálogo esté mostrándose antes de cerrarlo
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					});
	                // Both counters go back to 0 so the next export's polling loop starts fresh.
	                setProgressFraction(0f);
	                progress=0;
	            }
	        }
	    }).start();
	}
		
}
