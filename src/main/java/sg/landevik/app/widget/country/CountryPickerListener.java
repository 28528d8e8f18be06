/*
 * Callback that receives the chosen country's name and code as plain strings.
 */
package sg.landevik.app.widget.country;

public interface CountryPickerListener {

    public void onSelectCountry(String name, String code);
    
}
