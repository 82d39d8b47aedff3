package id.midalix.nalareka.network

import id.midalix.nalareka.model.HomeResponse
import id.midalix.nalareka.model.Song
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Paths have no leading slash, so they resolve under the base URL's public/ segment.
 */
interface ApiService {
    @GET("mobile-home")
    suspend fun getHome():HomeResponse

    @GET("search")
    suspend fun searchSongs(
        @Query("q") query: String
    ): List<Song>

    /**
     * Wrapped in Response, so HTTP errors don't throw; callers check isSuccessful. The cover is
     * optional: a null part is left out.
     */
    @Multipart
    @POST("upload")
    suspend fun uploadSong(
        @Part("title") title: RequestBody,
        @Part("duration") duration: RequestBody,
        @Part("category") category: RequestBody,
        @Part audio: MultipartBody.Part,
        @Part cover: MultipartBody.Part?
    ): Response<Map<String, String>>
}
