package com.rensario.shengyu.data.remote
