/*
 * Creates a Retrofit PlexussService for one principal. Each call builds a new OkHttpClient whose
 * interceptor adds the Bearer header, and a Gson converter from GsonFactory. Callers create a
 * service per request on a background thread and run its calls synchronously.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import java.io.IOException;

import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.busServices.GsonFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the service on CompanyConfig.BASE_URL_COMPANY as it is at call time, sending the
 * principal's access token as a Bearer authorization.
 */
public class PlexsussServiceFactory {

    public static PlexussService create(final Principal principal) {
        // Read on every call, so a changed base URL takes effect for the next service created.
        String baseUrl = CompanyConfig.BASE_URL_COMPANY;
        // Retrofit rejects a base URL whose path does not end in a slash, so a base ending in api
        // becomes api/.
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // With no principal or no token, the request goes out without an
                        // Authorization header.
                        if (principal != null && principal.access_token != null) {
                            request = request.newBuilder()
                                    .header("Authorization", "Bearer " + principal.access_token)
                                    .build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
                .build()
                .create(PlexussService.class);
    }
}
