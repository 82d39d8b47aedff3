package id.midalix.nalareka.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit rejects a base URL without this trailing slash. The backend.url system property
     * points runs at another backend.
     */
    private val BASE_URL = System.getProperty("backend.url", "https://music-backend.example/public/")

    /**
     * Built once, on first access.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
