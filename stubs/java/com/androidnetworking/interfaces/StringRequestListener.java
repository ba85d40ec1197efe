/* Stand-in for Fast Android Networking (not served by any registry): the answer of a request. */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError error);
}
