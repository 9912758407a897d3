/*
 * Maps a failure at a named stage to a user-facing message ending in a bracketed tag. TLS and
 * network errors found anywhere in the cause chain take precedence. Otherwise the text is chosen
 * by stage.
 */
package ru.syderix;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

final class ConnectionFailure {
    static String describe(String stage, Throwable error) {
        // Walks from the outermost error inward, and the first match wins. For example, an
        // IOException wrapping a SocketTimeoutException at stage "ACCESS" gives the tag
        // [ACCESS/NETWORK].
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof SSLException || current instanceof CertificateException)
                return "Не удалось проверить защищённое соединение с сервером. Проверьте дату и время телефона. [TLS]";
            if (current instanceof SocketTimeoutException || current instanceof ConnectException
                    || current instanceof NoRouteToHostException)
                return "Сервер недоступен из текущей сети. Не удалось получить разрешение на подключение. ["
                        + stage + "/NETWORK]";
        }
        // The stage is matched as an exact string, and any unlisted stage gets the profile
        // message. A null stage makes the switch throw NullPointerException.
        switch (stage) {
            // Only this case adds the error's simple class name, for example [ACCESS/IOException].
            case "ACCESS": return "Не удалось подтвердить доступ на сервере. [ACCESS/"
                    + error.getClass().getSimpleName() + "]";
            case "CONFIG": return "Не удалось прочитать параметры VPN. Обновите состояние во вкладке «Устройство». [CONFIG]";
            case "TUNNEL": return "Android не смог запустить VPN. Проверьте разрешение VPN и отключите другое VPN-приложение. [TUNNEL]";
            default: return "Не удалось прочитать сохранённый профиль. [PROFILE]";
        }
    }
}
