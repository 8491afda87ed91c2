package brirora.violin;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The song list: a page of demos and a page of recorded sessions. The fragments set the result
 * and close it; back leaves RESULT_CANCELED. It opens on the page saved under "tabSeleccionada".
 */
public class ListadoPlayParaFragmentos extends AppCompatActivity {
    ViewPager paginas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listado_play);
        paginas = findViewById(R.id.paginasListado);
        // With this behaviour the pager tells each page when it becomes visible to the user.
        paginas.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @NonNull
            @Override
            public Fragment getItem(int posicion) {
                return posicion == 0 ? FragmentoDemos.newInstance() : FragmentoSesiones.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        TextView[] titulos = {findViewById(R.id.tituloDemos), findViewById(R.id.tituloSesiones)};
        for (int i = 0; i < titulos.length; i++) {
            final int pagina = i;
            titulos[i].setOnClickListener(v -> paginas.setCurrentItem(pagina));
        }
        paginas.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int posicion) {
                getSharedPreferences("Preferencias", 0).edit().putInt("tabSeleccionada", posicion).apply();
                marcaTitulo(titulos, posicion);
            }
        });
        int pagina = getSharedPreferences("Preferencias", 0).getInt("tabSeleccionada", 0);
        paginas.setCurrentItem(pagina, false);
        marcaTitulo(titulos, pagina);
    }

    private static void marcaTitulo(TextView[] titulos, int pagina) {
        for (int i = 0; i < titulos.length; i++) {
            titulos[i].setBackgroundResource(i == pagina ? R.drawable.bg_chip_glass_sel : R.drawable.bg_chip_glass);
            titulos[i].setTextColor(i == pagina ? 0xFF000000 : 0xFFFFFFFF);
        }
    }

    /** The sessions page asks for the storage permission; its answer goes to the pages. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment pagina : getSupportFragmentManager().getFragments()) {
            pagina.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
