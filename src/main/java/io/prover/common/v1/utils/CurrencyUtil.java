package io.prover.common.v1.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;

import io.prover.common.v1.transport.model.Currency;

/**
 * Holds the selected currency in a process-wide LiveData, backed by default shared preferences
 * under "selectedCurr".
 */
public class CurrencyUtil {

    public static final CurrencyLiveData selectedCurrency = new CurrencyLiveData();

   public static Currency getCurrency(Context context) {

       Currency value = selectedCurrency.getValue();

       String selectedCurr = PreferenceManager.getDefaultSharedPreferences(context).getString("selectedCurr", null);

       // postValue is asynchronous, so just after saveCurrency this may still be stale or null.
       // The preference read above already sees the new value because apply() updates memory at
       // once.
       if(value != null && (selectedCurr == null || value.name().equals(selectedCurr))) return value;

       // With nothing stored, the default is Proof.
       if(selectedCurr == null){
           return Currency.Proof;
       } else {
           try {
               Currency val = Currency.valueOf(selectedCurr);
               selectedCurrency.postValue(val);
               return val;
           } catch(IllegalArgumentException e) {
               //unknown stored value, fall back to the default currency
               selectedCurrency.postValue(Currency.Proof);
               return Currency.Proof;
           }

       }
    }

   public static void saveCurrency(Context context, Currency currency) {

        //notify the listeners first:
       selectedCurrency.postValue(currency);

       // Listeners receive null as posted, but storage records Proof.
       if(currency == null){
           currency = Currency.Proof;
       }

       PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selectedCurr", currency.name()).apply();
   }

    /**
    Switches over the currency list. 
     */
    public static void nextCurrency(Context context) {

       Currency currentCurrency = getCurrency(context);
       Currency[] values = Currency.values();

        // Wraps from the last enum constant back to the first, following declaration order.
        int nextIndx = (currentCurrency.ordinal() +1) % values.length;

        saveCurrency(context, values[nextIndx]);
    }

    public static class CurrencyLiveData extends LiveData<Currency> {

        /**
         * Redeclared so code in this package can call postValue, which LiveData keeps protected.
         */
        @Override
        protected void postValue(Currency value) {
            super.postValue(value);
        }
    }

}
