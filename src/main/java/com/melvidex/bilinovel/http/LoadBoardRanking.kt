/*
 * Picks the ranking endpoint by board.sort: a null sort uses getRanking, any other value uses
 * getNewBookRanking.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.RankingRequest

internal suspend fun loadBoardRanking(board: RankingRequest) = when (board.sort) {
	null -> RetrofitClient.instance.getRanking(board)
	else -> RetrofitClient.instance.getNewBookRanking(board)
}
