package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import kz.telecom.tv_launcher.R;

public class AboutServiceFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_service, container, false);

        TextView copyright = layout.findViewById(R.id.AboutCopyright);

        String copyrightText = copyright.getText().toString();

        // Text without the placeholder is left untouched.
        if (copyrightText.contains("%CURRENT_YEAR%"))
        {
            int calendarYear = Calendar.getInstance().get(Calendar.YEAR);

            int appYear = 2017;

            if (calendarYear > 2017)
                appYear = calendarYear;

            // Formatted with the default locale, so the digits follow that locale's number style.
            copyrightText = copyrightText.replace("%CURRENT_YEAR%", String.format(Locale.getDefault(), "%d", appYear));

            copyright.setText(copyrightText);
        }

        return layout;
    }
}
